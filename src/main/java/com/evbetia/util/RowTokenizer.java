package com.evbetia.util;

import java.nio.Buffer;
import java.nio.CharBuffer;

/**
 *  Lets break CharSequence line into pieces as simple as possible. A iterates over rows and then over columns
 *  Consequent calls to <code>nextRow(...)</code>, <code>nextStringColumn()</code>, <code>nextIntColumn()</code> etc
 *  can be used to break the line on the parts. Be careful: parts won't be broken to string parts.
 *  A line can contains several rows delimited with the row delimiter.
 *  A row could contain as much columns as you need. Columns are delimited with the column delimiter.
 */
public class RowTokenizer {
    // This string contains single possible row to use for analysis.
    public CharSequence rowLine;
    public int rowLinePos;
    public final char rowDelimitier;
    public final char columnDelimitier;
    public StringBuilder lineBuf = new StringBuilder(512);
    public StringBuilder oldLineBuf = new StringBuilder(512);
    public Segment rowSegment = new Segment();

    public RowTokenizer(char rowDelimitier, char columnDelimitier) {
        rowLinePos = 0;
        this.rowDelimitier = rowDelimitier;
        this.columnDelimitier = columnDelimitier;
    }

    public RowTokenizer() {
        this('\n', ';');
    }

    /**
     * This parses a CharSequence in place, with no String copy, unlike the int, float and double
     * readers.
     */
    public static long parseLong(CharSequence s) throws NumberFormatException {
        return parseLong(s, 10);
    }

    public static long parseLong(CharSequence s, int radix)
            throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException("radix " + radix +
                    " less than Character.MIN_RADIX");
        }
        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException("radix " + radix +
                    " greater than Character.MAX_RADIX");
        }

        long result = 0;
        boolean negative = false;
        int i = 0,
            max = s.length();
        // Digits are summed as a negative number, because Long.MIN_VALUE has no positive
        // counterpart. "-9223372036854775808" parses, while "9223372036854775808" throws.
        long limit = -Long.MAX_VALUE;
        long multmin;
        long digit;

        if (max > 0) {
            char firstChar = s.charAt(0);
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = Long.MIN_VALUE;
                } else if (firstChar != '+') {
                    throw new NumberFormatException(s.toString());
                }

                if (max == 1) { // Cannot have lone "+" or "-"
                    throw new NumberFormatException(s.toString());
                }
                i++;
            }
            multmin = limit / radix;
            while (true) {
                if (i >= max) {
                    break;
                }
                digit = Character.digit(s.charAt(i++), radix);
                if (digit < 0) {
                    throw new NumberFormatException(s.toString());
                }
                // Rejects before result * radix could overflow.
                if (result < multmin) {
                    throw new NumberFormatException(s.toString());
                }
                result *= radix;
                // Rejects before subtracting the digit could pass the limit.
                if (result < limit + digit) {
                    throw new NumberFormatException(s.toString());
                }
                result -= digit;
            }
        } else {
            // An empty string is rejected.
            throw new NumberFormatException(s.toString());
        }
        return negative ? result : -result;
    }


    /**
     * Generate next iteration of input data stream and sort off readed string
     * for rows and stores it in internal. Argument should be readed by read operation
     * and there must be enough operational memory to fit input line. Don't change a
     * position in this readed buffer otherwise you can get wrong parsing results
     * @param buf readed line slice for tokenizer analysis, or null to flush the buffered rest
     * @return true if new line of data is generated and false otherwise
     */
    public boolean nextRow(CharBuffer buf) {
        // Each call yields at most one row. Call it until it returns false, and only then refill
        // buf.
        int linePos = 0, endPos = 0;
        if(buf == null) {
            if(lineBuf.length()>0){
                // Flushes a last fragment that had no closing row delimiter.
                rowLinePos = 0;
                rowLine = lineBuf;
                StringBuilder temp;
                // The two builders take turns, so the row being read stays intact while the other
                // builder collects the next fragment.
                temp = oldLineBuf;
                oldLineBuf = lineBuf;
                lineBuf = temp;
                lineBuf.setLength(0);
                return true;
            }
            return false;
        }
        int length = buf.remaining();
        if(length == 0) {
            return false;
        }
        // Returned line can conatin one or several rows and read operation can
        // can terminate the line at any place of row but not necessary on row border.
        // Thus do an attempt to locate the first rowDelimitier
        int endIndex;
        if (buf.hasArray()) {
            char[] c = buf.array();
            endPos = buf.arrayOffset() + buf.limit();
            linePos = buf.arrayOffset() + buf.position();
            int i = linePos;
            while (i < endPos && c[i] != rowDelimitier) {
                i++;
            }
            endIndex = i - linePos;
        } else {
            endIndex = 0;
            while (endIndex < length && buf.charAt(endIndex) != rowDelimitier) {
                endIndex++;
            }
        }

        // No delimiter was found. The fragment is kept and buf is fully consumed, so the caller
        // can refill it.
        if(endIndex == length) {
            // if endIndex == count
            // this implies what rowDelimitier was not reached during analysis
            // thus input line is not terminated by rowDelimitier and not full line
            // is available for tokenizer
            // attempt to read next line stopos at the next read line iteration
            lineBuf.append(buf.toString());
            ((Buffer) buf).position(buf.limit());
            return false;
        }

        // An immutable substring of input line could be provided as input if ti has array
        // Another alterantive should use a copy as row line
        if (buf.hasArray()) {
            // In both branches rowLine views buf's own chars and is not a copy, so read its
            // columns before buf is overwritten.
            rowSegment.array = buf.array();
            rowSegment.offset = buf.arrayOffset() + buf.position();
            rowSegment.count = endIndex;
            rowLine = rowSegment;
        } else {
            rowLine = buf.subSequence(0, endIndex);
        }
        // carriage must be moved by 1 char. Otherwise the following readed line will cintain a
        // delimkiter char ant this possible can breaks the parsing logic
        ((Buffer) buf).position(buf.position()+endIndex+1);

        // Joins a fragment left from the previous read with the head of this row.
        if(lineBuf.length()>0){
            lineBuf.append(rowLine);
            rowLine = lineBuf;
            StringBuilder temp = oldLineBuf;
            oldLineBuf = lineBuf;
            lineBuf = temp;
            lineBuf.setLength(0);
        }
        rowLinePos = 0;
        return true;
    }

    public boolean lastRow(){
        return nextRow(null);
    }

    /**
     * @return true if rowLine is non-null and reading position less than size of rowLine
     */
    public boolean hasNextColumn() {
        // An empty row, such as two delimiters in a row, gives rowLine of length 0, so it has no
        // columns.
        return rowLine != null && rowLinePos < rowLine.length();
    }

    /**
     * @return next column of current row.
     * @throws RuntimeException if called after the last column of row,
     * bevore or after last row.
     */
    public CharSequence nextColumn() throws RuntimeException {
        if ((rowLine == null) || (rowLinePos >= rowLine.length())) {
            throw new RuntimeException("column not available");
        }

        int delimiterPos = rowLinePos;
        while (delimiterPos < rowLine.length()) {
            char c = rowLine.charAt(delimiterPos);
            if (c != columnDelimitier) {
                delimiterPos++;
                continue;
            }
            break;
        }

        CharSequence result = rowLine.subSequence(rowLinePos, delimiterPos);
        // This may step one past the end when no delimiter follows. A trailing column delimiter
        // yields no final empty column: "a;" gives only "a", while "a;;b" gives "a", "", "b".
        rowLinePos = delimiterPos + 1;
        return result;
    }

    /**
     * @return next token as string
     * @throws RuntimeException if called after the last column of row,
     * bevore or after last row.
     */
    public String nextStringColumn(){
        return nextColumn().toString();
    }

    /**
     * @return next token as long
     * @throws RuntimeException if called after the last column of row,
     * bevore or after last row.
     */
    public long nextLongColumn() throws RuntimeException {
        return RowTokenizer.parseLong(nextColumn());
    }

    /**
     * @return next token as int
     * @throws RuntimeException if called after the last column of row,
     * bevore or after last row.
     */
    public int nextIntColumn() throws RuntimeException {
        return Integer.parseInt(nextColumn().toString());
    }

    public char nextCharColumn() throws RuntimeException {
        CharSequence column = nextColumn();
        // An empty column, or one longer than a single char, yields a space.
        return column.length() == 1 ? column.charAt(0) : ' ';
    }

    /**
     * @return next token as double
     * @throws RuntimeException if called after the last column of row,
     * bevore or after last row.
     */
    public double nextDoubleColumn() throws RuntimeException {
        return Double.parseDouble(nextColumn().toString());
    }

    public float nextFloatColumn() throws RuntimeException {
        return Float.parseFloat(nextColumn().toString());
    }
}
