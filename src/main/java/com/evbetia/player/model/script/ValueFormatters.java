package com.evbetia.player.model.script;

import com.evbetia.player.model.script.ValueNode.AbstractValueFormatter;
import com.evbetia.player.model.script.ValueNode.ValueFormatter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Consists formatters that can be used in scripts as funciton mnemonics.
 * 
 */
class ValueFormatters {

  /**
   * Holds no per-instance state; every registered formatter delegates to this instance.
   */
  public static final ValueFormatters DEFAULT = new ValueFormatters();

  /**
   * Filled once by the static block below and only read afterwards. Its keys are the function
   * names used in scripts.
   */
  static final Map<String, ValueFormatter> standardFunctions = new HashMap<String, ValueNode.ValueFormatter>();
  
  /**
   * Wrapped in ".*" because it is used with matches() on the whole input. TIME_EXTRACT_PATTERN is
   * used with find(), and its group 1 is the hour.
   */
  private static final Pattern TWENTY_FOUR_HOUR_TIME_PATTERN = Pattern.compile(".*\\b([01]?[0-9]|2[0-3]):[0-5][0-9]\\b.*");
  private static final Pattern TIME_EXTRACT_PATTERN = Pattern.compile("\\b([01]?[0-9]|2[0-3]):([0-5][0-9])\\b");
  /**
   * The trailing ".*" lets a time follow the date, since these patterns are used with matches().
   */
  private static final Pattern YYYY_MM_DD_SLASH_PATTERN = Pattern.compile("\\d{4}/\\d{2}/\\d{2}.*");
  private static final Pattern DD_MM_YYYY_SLASH_PATTERN = Pattern.compile("\\d{2}/\\d{2}/\\d{4}.*");
  
  // constants for currency and percentage formatting
  private static final int MIN_DECIMAL_PLACES = 0;
  /**
   * Upper bounds for parseDecimalPlaces; larger requests are clamped to these values.
   */
  private static final int MAX_CURRENCY_DECIMAL_PLACES = 6;
  private static final int MAX_PERCENTAGE_DECIMAL_PLACES = 10;
  private static final int MAX_NUMBER_DECIMAL_PLACES = 6;
  private static final int DEFAULT_DECIMAL_PLACES = 2;
  private static final int DEFAULT_PERCENTAGE_DECIMAL_PLACES = 6;
  private static final String DEFAULT_CURRENCY_SYMBOL = "$";
  private static final String DEFAULT_PREFIX = "";
  private static final String DEFAULT_SUFFIX = "";
  

  public static enum PriceType {

    PRICE_INT,

    PRICE_FRACT,

    PRICE, RAW
  };

  public static enum NotFoundStrategy {

    NO_ACTION("noAction"),

    EMPTY("empty");
    String code;

    NotFoundStrategy(String code) {
      this.code = code;
    }

    /**
     * A null code means NO_ACTION. Matching is exact and case-sensitive, and an unknown code
     * throws IllegalArgumentException.
     */
    public static NotFoundStrategy findByCode(String code) {
      if (code == null) {
        return NO_ACTION;
      }
      for (NotFoundStrategy nfs : values()) {
        if (nfs.code.equals(code)) {
          return nfs;
        }
      }
      throw new IllegalArgumentException("notFoundStrategy not found: " + code);
    }
  }

  static {
    standardFunctions.put("priceInt", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) throws Exception {
        return DEFAULT.getPrice(node, PriceType.PRICE_INT);
      }

      @Override
      public String getSpec() {
        return "priceInt()";
      }
    });
    standardFunctions.put("priceFract", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) throws Exception {
        return DEFAULT.getPrice(node, PriceType.PRICE_FRACT);
      }

      @Override
      public String getSpec() {
        return "priceFract()";
      }
    });
    standardFunctions.put("price", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) throws Exception {
        return DEFAULT.getPrice(node, PriceType.PRICE);
      }

      @Override
      public String getSpec() {
        return "price()";
      }
    });
    standardFunctions.put("formatTime", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) throws Exception {
        final String spec = getSpec();
        // Unsupplied trailing arguments arrive as null and formatTime replaces them with defaults.
        return DEFAULT.formatTime(node,
                getStringArg(spec, "pattern", args, 0),
                getStringArg(spec, "timezone", args, 1),
                getStringArg(spec, "languageid", args, 2),
                getStringArg(spec, "prefix", args, 3),
                getStringArg(spec, "suffix", args, 4));
      }

      @Override
      public String getSpec() {
        return "formatTime([pattern],[timezone],[languageid],[prefix],[suffix])";
      }
    });
    standardFunctions.put("substring", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) {
        final String spec = getSpec();
        return DEFAULT.substring(node, getNumberArg(spec, "startIndex", args, 0).intValue(),
                getNumberArg(spec, "endIndex", args, 1).intValue());
      }

      @Override
      public String getSpec() {
        return "substring(startIndex, [endIndex])";
      }
    });
    standardFunctions.put("replaceRegex", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) {
        final String spec = getSpec();
        return DEFAULT.replaceRegex(node, getStringArg(spec, "inputRegex", args, 0),
                getStringArg(spec, "replacement", args, 1),
                getStringArg(spec, "notFoundStrategy", args, 2));
      }

      @Override
      public String getSpec() {
        return "replaceRegex(inputRegex, replacement, notFoundStrategy = \"noAction\")";
      }
    });
    standardFunctions.put("skipCreativeIfNot", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) {
        final String spec = getSpec();
        return DEFAULT.skipCreativeIfNot(node, getStringArg(spec, "subnodePath", args, 0));
      }

      @Override
      public String getSpec() {
        return "skipCreativeIfNot(subnodePath)";
      }

      // This is the only formatter here that returns true, because it reads child nodes instead of
      // the node's display value.
      @Override
      public boolean isAllowOnCompositeValue() {
        return true;
      }
    });
    
    // currency function
    standardFunctions.put("currency", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) throws Exception {
                String symbol = getStringArg(getSpec(), "symbol", args, 0);
                String decimals = getStringArg(getSpec(), "decimals", args, 1);
                String prefix = getStringArg(getSpec(), "prefix", args, 2);
                String suffix = getStringArg(getSpec(), "suffix", args, 3);
        return DEFAULT.formatCurrency(node, symbol, decimals, prefix, suffix);
      }

      @Override
      public String getSpec() {
                return "currency(symbol, decimals, [prefix], [suffix])";
      }
    });
    
    // percentage function
    standardFunctions.put("percentage", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) throws Exception {
                String decimals = getStringArg(getSpec(), "decimals", args, 0);
                String prefix = getStringArg(getSpec(), "prefix", args, 1);
                String suffix = getStringArg(getSpec(), "suffix", args, 2);
        return DEFAULT.formatPercentage(node, decimals, prefix, suffix);
      }

      @Override
      public String getSpec() {
                return "percentage(decimals, [prefix], [suffix])";
      }
    });
    
    // single number function
    standardFunctions.put("number", new AbstractValueFormatter() {
      @Override
      public String format(ValueNode node, Object[] args) throws Exception {
                String decimals = getStringArg(getSpec(), "decimals", args, 0);
                String prefix = getStringArg(getSpec(), "prefix", args, 1);
                String suffix = getStringArg(getSpec(), "suffix", args, 2);
        return DEFAULT.formatNumber(node, decimals, prefix, suffix);
      }

      @Override
      public String getSpec() {
                return "number(decimals, [prefix], [suffix])";
      }
    });
  }

  public ValueFormatters() {
  }

  /**
   * Returns null for a name that is not registered.
   */
  public ValueFormatter get(final String fn) {
    return standardFunctions.get(fn);
  }

  public String substring(ValueNode valueNode, int startIndex, int endIndex) {
    String value = valueNode.getDisplayValue();
    return value.substring(startIndex, endIndex);
  }

  public String replaceRegex(ValueNode node, String inputRegex, String replacement, String notFoundStrategyCode) {
    String value = node.getDisplayValue();
    // The strategy is resolved before matching, so an unknown code throws even when the regex
    // matches.
    NotFoundStrategy notFoundStrategy = NotFoundStrategy.findByCode(notFoundStrategyCode);
    Pattern p = Pattern.compile(inputRegex);
    Matcher m = p.matcher(value);
    if (m.find()) {
      // The replacement follows Matcher rules: "$1" refers to group 1, and a literal "$" or "\"
      // needs a backslash.
      return m.replaceAll(replacement);
    } else {
      if (notFoundStrategy == NotFoundStrategy.EMPTY) {
        return "";
      } else {
        return value;
      }
    }
  }

  public String skipCreativeIfNot(ValueNode node, String subnodePath) {
    // Each dot-separated segment descends one child level. A missing segment at any depth skips
    // the creative.
    String subnodePathItems[] = subnodePath.split("\\.");
    for (String subnodePathItem : subnodePathItems) {
      node = node.getChild(subnodePathItem);
      if (node == null) {
        throw new SkipCreativeException(); // subnode not found -> skip
      }
    }

    boolean skip = false;
    Object value = node.getValue();

    // A null value, an empty map, false or an empty string skips the creative. Numbers, including
    // 0, and non-empty strings such as "false" or " " do not. The empty return adds no text.
    if (value == null) {
      skip = true;
    } else if (value instanceof Map) {
      skip = ((Map<?, ?>) value).isEmpty();
    } else if (value instanceof Boolean) {
      skip = !((Boolean) value);
    } else if (value instanceof String) {
      skip = ((String) value).isEmpty();
    }

    if (skip) {
      throw new SkipCreativeException();
    } else {
      return "";
    }
  }

  // currency formatting method
  public String formatCurrency(ValueNode node, String symbol, String decimals, String prefix, String suffix) {
    String value = node.getDisplayValue();
    if (StringUtils.isBlank(value)) {
      return ""; // return empty string for null/blank values
    }

    try {
      // if no point ('.') in the string, and there IS a comma (','), replace to '.'
      if (value.indexOf('.') < 0) {
        value = value.replace(',', '.');
      }

      // set default values
      if (symbol == null) symbol = DEFAULT_CURRENCY_SYMBOL;
      if (prefix == null) prefix = DEFAULT_PREFIX;
      if (suffix == null) suffix = DEFAULT_SUFFIX;

      int decimalPlaces = parseDecimalPlaces(decimals, DEFAULT_DECIMAL_PLACES, MAX_CURRENCY_DECIMAL_PLACES);
      
      BigDecimal bd = new BigDecimal(value);
      // Rounded HALF_UP: "12.345" with decimals "2" gives "12.35", so with defaults the result is
      // "$12.35". The prefix goes before the symbol.
      String formattedValue = bd.setScale(decimalPlaces, java.math.RoundingMode.HALF_UP).toString();

      StringBuilder result = new StringBuilder();
      if (StringUtils.isBlank(prefix) == false) {
        result.append(prefix);
      }
      // An empty or blank symbol leaves the symbol out; only a null symbol becomes "$".
      if (StringUtils.isBlank(symbol) == false) {
        result.append(symbol);
      }
      result.append(formattedValue);
      if (StringUtils.isBlank(suffix) == false) {
        result.append(suffix);
      }

      return result.toString();
    } catch (Exception e) {
      throw new RuntimeException("can't convert to currency '" + value + "': " + e.getMessage());
    }
  }

  // percentage formatting method
  public String formatPercentage(ValueNode node, String decimals, String prefix, String suffix) {
    String value = node.getDisplayValue();
    if (StringUtils.isBlank(value)) {
      return ""; // return empty string for null/blank values
    }

    try {
      // if no point ('.') in the string, and there IS a comma (','), replace to '.'
      if (value.indexOf('.') < 0) {
        value = value.replace(',', '.');
      }

      // set default values
      if (prefix == null) prefix = DEFAULT_PREFIX;
      if (suffix == null) suffix = DEFAULT_SUFFIX;

      int decimalPlaces = parseDecimalPlaces(decimals, DEFAULT_PERCENTAGE_DECIMAL_PLACES, MAX_PERCENTAGE_DECIMAL_PLACES);
      
      BigDecimal bd = new BigDecimal(value);
      String formattedValue;
      // if absolute value <= 1 -> multiply by 100, for example: 0.85 -> 85%; otherwise don't multiply
      if (bd.abs().compareTo(BigDecimal.ONE) <= 0) {
        bd = bd.multiply(new BigDecimal("100"));
        formattedValue = bd.setScale(decimalPlaces, java.math.RoundingMode.HALF_UP).toString();
      } else {
        formattedValue = bd.setScale(decimalPlaces, java.math.RoundingMode.HALF_UP).toString();
      }

      StringBuilder result = new StringBuilder();
      if (StringUtils.isBlank(prefix) == false) {
        result.append(prefix);
      }
      result.append(formattedValue);
      // The "%" always follows the number and comes before any suffix.
      result.append("%");
      if (StringUtils.isBlank(suffix) == false) {
        result.append(suffix);
      }

      return result.toString();
    } catch (Exception e) {
      throw new RuntimeException("can't convert to percentage '" + value + "': " + e.getMessage());
    }
  }

  // single number formatting method
  public String formatNumber(ValueNode node, String decimals, String prefix, String suffix) {
    String value = node.getDisplayValue();
    if (StringUtils.isBlank(value)) {
      return ""; // return empty string for null/blank values
    }

    try {
      // if no point ('.') in the string, and there IS a comma (','), replace to '.'
      if (value.indexOf('.') < 0) {
        value = value.replace(',', '.');
      }

      // set default values
      if (prefix == null) prefix = DEFAULT_PREFIX;
      if (suffix == null) suffix = DEFAULT_SUFFIX;

      int decimalPlaces = parseDecimalPlaces(decimals, DEFAULT_DECIMAL_PLACES, MAX_NUMBER_DECIMAL_PLACES);
      
      BigDecimal bd = new BigDecimal(value);
      String formattedValue = bd.setScale(decimalPlaces, java.math.RoundingMode.HALF_UP).toString();

      StringBuilder result = new StringBuilder();
      if (StringUtils.isBlank(prefix) == false) {
        result.append(prefix);
      }
      result.append(formattedValue);
      if (StringUtils.isBlank(suffix) == false) {
        result.append(suffix);
      }

      return result.toString();
    } catch (Exception e) {
      throw new RuntimeException("can't convert to number '" + value + "': " + e.getMessage());
    }
  }

  // helper method to parse decimal places
  private int parseDecimalPlaces(String decimalsStr, int defaultValue, int maxValue) {
    // Blank or non-integer input falls back to the default. Integers are clamped to 0..max: "8"
    // for currency gives 6, and "-1" gives 0.
    if (StringUtils.isBlank(decimalsStr)) {
      return defaultValue;
    }
    
    try {
      int decimals = Integer.parseInt(decimalsStr.trim());
      // ensure decimals are within valid range
      return Math.max(MIN_DECIMAL_PLACES, Math.min(maxValue, decimals));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public String formatTime(ValueNode node, String pattern, String timezone, String languageId, String prefix, String suffix) {
    // getValue() is read rather than the display value, so numeric timestamps keep their Number
    // type.
    Object valueObj = node.getValue();
    if (valueObj == null) {
      return "";
    }
    String value = valueObj.toString();
    if (StringUtils.isBlank(value)) {
      return "";
    }

    // set default values
    if (prefix == null) prefix = "";
    if (suffix == null) suffix = "";

    if (!StringUtils.isBlank(pattern)) {
      // Order matters: replacing "ddd" first would turn "dddd" into "EEEd". Both weekday aliases
      // map to SimpleDateFormat's "E" letters.
      pattern = pattern.replace("dddd", "EEEE");
      pattern = pattern.replace("ddd", "EEE");
    }
    if (StringUtils.isBlank(pattern)) {
      pattern = "dd MMMM HH:mm";
    }

    TimeZone tz = buildTimeZone(timezone);
    Locale locale = buildLocale(languageId);

    // try to parse input value to timestamp using ACTUAL input format
    long timestamp = parseInputToTimestamp(valueObj, value);
    if (timestamp == -1) {
      // parsing failed, return value with prefix/suffix
      return buildFormattedResult(value, prefix, suffix);
    }
    
    try {
      String dateFormated = null;
      String inputPattern = pattern;
      // When the requested pattern conflicts with the input's layout, the detected pattern
      // replaces it. If nothing is detected (null), the requested pattern is kept.
      if (shouldOverridePattern(pattern, value)) {
        // the requested pattern doesn't fit the input value:
        // use the pattern detected from the input value instead
        inputPattern = detectInputDateFormat(value);
        if (inputPattern != null) {
          if (pattern.contains("HH") && inputPattern.contains("hh")) {
            // requested pattern is 24 hour but the detected one is 12 hour:
            // keep the detected pattern with 24 hour time
            inputPattern = inputPattern.replace("hh:mm a", "HH:mm");
          }
          pattern = inputPattern;
        }
      }

      FastDateFormat format = FastDateFormat.getInstance(pattern, tz, locale);
      dateFormated = format.format(timestamp);
      // Only " AM" and " PM" with a leading space are lowered; a marker with no space before it
      // keeps its case.
      if (pattern.contains("a") && !pattern.contains("A")) {
        // fix pm/am to small pm/am
        dateFormated = dateFormated.replace(" AM", " am");
        dateFormated = dateFormated.replace(" PM", " pm");
      }
      return buildFormattedResult(dateFormated, prefix, suffix);
    } catch (Exception e) {
      // formating failed, set value to initial value with prefix/suffix
      return buildFormattedResult(valueObj.toString(), prefix, suffix);
    }
  }

  /**
   * Determines if the pattern should be overridden based on the input value,
   * e.g. when a 12 hour pattern is given for a 24 hour input, or the date order
   * of the pattern doesn't match the input.
   *
   * @param pattern the format pattern
   * @param input the input value
   * @return true if the pattern should be overridden, false otherwise
   */
  private boolean shouldOverridePattern(String pattern, String input) {
    // All-digit input is an epoch timestamp, so any pattern fits it and it is never overridden.
    if (StringUtils.isBlank(pattern) || StringUtils.isBlank(input)) {
      return false;
    }

    try {
      // Check if input is a timestamp
      Long.parseLong(input);
      return false;
    } catch (NumberFormatException e) {
      // NOT a timestamp
    }

    // is pattern a 12 hour format and the input a date with 24-hour time?
    if (pattern.contains("a") &&
        !input.toUpperCase().contains("AM") &&
        !input.toUpperCase().contains("PM") &&
        TWENTY_FOUR_HOUR_TIME_PATTERN.matcher(input).matches()) {
      // Extract the hour value
      Matcher matcher = TIME_EXTRACT_PATTERN.matcher(input);
      if (matcher.find()) {
        int hour = Integer.parseInt(matcher.group(1));
        if (hour > 12 || hour == 0) {
          // It's definitely a date with 24-hour time, so override the pattern
          return true;
        }
      }
    }

    // Day-first pattern with year-first input, or the reverse below: the date order differs, so
    // the pattern is overridden.
    if (pattern.contains("dd/MM/yyyy") && YYYY_MM_DD_SLASH_PATTERN.matcher(input).matches()) {
      return true;
    }
    return pattern.contains("yyyy/MM/dd") && DD_MM_YYYY_SLASH_PATTERN.matcher(input).matches();
  }

  /**
   * Detects the input date format based on common patterns observed in the feed.
   * This is a helper method for formatTime.
   *
   * @param input The input string
   * @return The detected pattern, or null if no pattern is detected
   */
  private String detectInputDateFormat(String input) {
    // Checks run in order and the first match wins, so reordering them changes the result for
    // inputs that match more than one check.
    if (StringUtils.isBlank(input)) {
      return null;
    }

    // yyyy/MM/dd with time
    if (input.matches(".*\\d{4}/\\d{2}/\\d{2} ([01]?[0-9]|2[0-3]):[0-5][0-9].*")) {
      // Check if the hour is > 12, which would indicate a 24-hour format
      Matcher matcher = TIME_EXTRACT_PATTERN.matcher(input);
      if (matcher.find()) {
        int hour = Integer.parseInt(matcher.group(1));
        if (hour > 12) {
          return "dd/MM/yyyy hh:mm a";
        }
      }
    }

    // Pattern 7: dd/MM/yy HH:mm (24-hour time)
    if (input.matches("\\d{2}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) {
      return "dd/MM/yyyy HH:mm";
    }

    // Pattern 8: yyyy/MM/dd HH:mm with am/pm marker
    if (input.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2} [APap]Mm")) {
      return "yyyy/MM/dd HH:mm a";
    }

    // Pattern 9: yyyy/MM/dd h:mm with am/pm marker (without leading zero)
    if (input.matches("\\d{4}/\\d{2}/\\d{2} \\d{1,2}:\\d{2} [APap]Mm")) {
      return "yyyy/MM/dd h:mm a";
    }

    // Pattern 1: EEEE, MMMM d, yyyy HH:mm
    if (input.matches("\\w+, \\w+ \\d{1,2}, \\d{4} \\d{2}:\\d{2}")) {
      // Only a time pattern is returned here, so the output drops the weekday and date.
      return "h:mm a"; // Only time part is needed
    }

    // Pattern 10: dd/MM/yyyy HH:mm
    if (input.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}")) {
      return "dd/MM/yyyy HH:mm";
    }

    // Pattern 11: yyyy/MM/dd HH:mm
    if (input.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) {
      return "dd/MM/yyyy HH:mm";
    }

    // Pattern 12: dd/MM/yyyy h:mm a
    if (input.matches("\\d{2}/\\d{2}/\\d{4} \\d{1,2}:\\d{2} [APap]Mm")) {
      return "dd/MM/yyyy h:mm a";
    }

    // Pattern 13: EEEE, MMMM dd, yyyy HH:mm
    if (input.matches("\\w+, \\w+ \\d{2}, \\d{4} \\d{2}:\\d{2}")) {
      return "EEEE, MMMM dd, yyyy HH:mm";
    }

    // ISO 8601 date-time
    if (input.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*")) {
      return "yyyy-MM-dd'T'HH:mm:ss";
    }

    // If no pattern is detected, return null to use the original pattern
    return null;
  }

  private TimeZone buildTimeZone(String timezone) {
    if (StringUtils.isBlank(timezone)) {
      return TimeZone.getDefault();
    }
    // TimeZone.getTimeZone falls back to "GMT" for an ID it does not know. A "GMT" result for
    // anything other than an explicit "GMT" or "UTC" is therefore treated as unknown.
    TimeZone tz = TimeZone.getTimeZone(timezone);
    if ("GMT".equals(tz.getID()) && !timezone.equals("GMT") && !timezone.equals("UTC")) {
      // user inputed an invalid time zone, default to local time zone
      return TimeZone.getDefault();
    }
    return tz;
  }

  private Locale buildLocale(String languageId) {
    if (StringUtils.isBlank(languageId)) {
      return Locale.getDefault();
    }
    try {
      Locale locale = Locale.forLanguageTag(languageId);
      // forLanguageTag yields a locale with an empty language for tags it cannot use, and that
      // case falls back to the default locale.
      if (locale.getLanguage().isEmpty()) {
        return Locale.getDefault();
      }
      return locale;
    } catch (Exception e) {
      return Locale.getDefault();
    }
  }

  /**
   * Parses the input value to a timestamp by trying different formats.
   * This is a helper method for formatTime.
   *
   * @param valueObj The original input value object
   * @param value The string representation of the input value
   * @return The timestamp inputed value, -1 if parsing failed
   */
  private long parseInputToTimestamp(Object valueObj, String value) {
    // If already a Number, return as timestamp
    if (valueObj instanceof Number) {
      long timestamp = ((Number) valueObj).longValue();
      // If timestamp is in seconds, convert to milliseconds
      return timestamp < 1000000000000L ? timestamp * 1000L : timestamp;
    }

    // Try parsing as a timestamp
    try {
      long timestamp = Long.parseLong(value);
      // If timestamp is in seconds, convert to milliseconds
      return timestamp < 1000000000000L ? timestamp * 1000L : timestamp;
    } catch (NumberFormatException e) {
      // NOT a timestamp
      // try parsing using common actual input formats
      try {
        return parseActualInputFormats(value);
      } catch (Exception exTimestamp) {
        // failed
        return -1;
      }
    }
  }

  /**
   * Helper method to parse date by trying different formats.
   * This is a helper method for parseInputToTimestamp.
   *
   * @param dateString The date string to parse
   * @return The timestamp in milliseconds
   * @throws Exception if the date cannot be parsed
   */
  private long parseActualInputFormats(String dateString) throws Exception {
    // Strict parsing with SimpleDateFormat.parse(String) still ignores text after the pattern
    // ends, so the order of this list is a rule. Longer patterns come first; otherwise
    // "dd/MM/yyyy" would accept "07/11/2024 20:09" and drop the time. Day-first patterns come
    // before month-first ones, so "07/11/2024 20:09" reads as 7 November. "12/31/2024 20:09" fails
    // every earlier pattern (month 31 is rejected) and is accepted by "MM/dd/yyyy HH:mm".
    try {
      // Trim whitespace
      String trimmedDate = dateString.trim();

      // Try to parse as basic ISO 8601
      if (trimmedDate.contains("T") && (trimmedDate.contains("+") || trimmedDate.contains("Z"))) {
        // Only strings with a "T" and a "+" or "Z" take the ISO path, where offsets are honoured.
        // Everything else is parsed below in the device's default zone.
        return parseBasicIso8601(trimmedDate);
      }

      // Array of date formatters to try, in order
      SimpleDateFormat[] formatters = {
        // Common date/time formats
        new SimpleDateFormat("dd/MM/yyyy HH:mm"),                  // 07/11/2024 20:09
        new SimpleDateFormat("yyyy/MM/dd HH:mm"),                  // 2024/11/07 20:09
        new SimpleDateFormat("MM/dd/yyyy h:mm a"),                 // 09/24/2024 7:24 PM
        new SimpleDateFormat("EEEE, MMMM dd, yyyy HH:mm"),         // Wednesday, September 25, 2024 00:39
        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"),
        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
        new SimpleDateFormat("MM/dd/yyyy h:mm:ss a"),
        new SimpleDateFormat("MM/dd/yyyy HH:mm"),

        // Other common formats
        new SimpleDateFormat("dd/MM/yyyy"),                        // 22/09/2023
        new SimpleDateFormat("MM/dd/yyyy"),                        // 12/31/2024
        new SimpleDateFormat("yyyy/MM/dd"),                        // 2024/09/19
        new SimpleDateFormat("dd/MM/yyyy h:mm a"),                 // 09/04/2024 12:50 AM
        new SimpleDateFormat("yyyy/MM/dd h:mm a"),                 // 1999/06/21 10:58 AM

        // ISO 8601 formats
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),             // 2024-12-02T03:56:16
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
        new SimpleDateFormat("yyyy-MM-dd HH:mm"),
        new SimpleDateFormat("yyyy-MM-dd"),

        // Textual month formats
        new SimpleDateFormat("EEE, MMMM dd, yyyy HH:mm"),
        new SimpleDateFormat("MMMM dd, yyyy HH:mm"),
        new SimpleDateFormat("MMM dd, yyyy HH:mm"),
        new SimpleDateFormat("dd MMM yyyy HH:mm"),
        new SimpleDateFormat("dd-MM-yyyy HH:mm"),
        new SimpleDateFormat("yyyy-MM-dd HH:mm")
      };

      // Try each formatter
      for (SimpleDateFormat sdf : formatters) {
        try {
          // leave the time zone as the system default
          sdf.setTimeZone(TimeZone.getDefault());
          sdf.setLenient(false); // set strict parsing
          return sdf.parse(trimmedDate).getTime();
        } catch (Exception e) {
          // NOT a date, try the next formatter
        }
      }

      throw new Exception("No matching format found for: " + dateString);
    } catch (Exception e) {
      throw new Exception("Unable to parse date: " + dateString + " - " + e.getMessage());
    }
  }

  /**
   * Parses a date string in ISO 8601 format.
   * This is a helper method for parseActualInputFormats.
   *
   * @param dateString The date string to parse
   * @return The timestamp in milliseconds
   * @throws Exception if the date cannot be parsed
   */
  private long parseBasicIso8601(String dateString) throws Exception {
    try {
      // Trim whitespace
      dateString = dateString.trim();

      // The java.time parsers run first and each catches only DateTimeParseException. Any other
      // error reaches the outer catch and is rethrown with the input in the message.
      try {
        return Instant.parse(dateString).toEpochMilli();
      } catch (DateTimeParseException e) {
        // NOT a standard date, try the next formatter
      }

      // Try using ZonedDateTime.parse
      try {
        return ZonedDateTime.parse(dateString).toInstant().toEpochMilli();
      } catch (DateTimeParseException e) {
        // NOT a zoned date, try the next formatter
      }

      // Try using OffsetDateTime.parse
      try {
        return OffsetDateTime.parse(dateString).toInstant().toEpochMilli();
      } catch (DateTimeParseException e) {
        // NOT a offset date, try the next formatter
      }

      // Try using LocalDateTime.parse as UTC
      try {
        // A value with no zone or offset is read as UTC on this path.
        return LocalDateTime.parse(dateString).toInstant(ZoneOffset.UTC).toEpochMilli();
      } catch (DateTimeParseException e) {
        // NOT a local date, try the next formatter
      }

      // Try using SimpleDateFormat with multiple formats as final fallback
      return parseCustomIso8601(dateString);
    } catch (Exception e) {
      throw new Exception("Unable to parse ISO 8601 date: " + dateString + " - " + e.getMessage());
    }
  }

  /**
   * Parses a date string in common ISO 8601 formats.
   * This is a helper method for parseBasicIso8601.
   *
   * @param dateString The date string to parse
   * @return The timestamp in milliseconds
   * @throws Exception if the date cannot be parsed
   */
  private long parseCustomIso8601(String dateString) throws Exception {
    // Extract time zone offset if present
    boolean hasZ = dateString.endsWith("Z");
    long offsetMillis = 0;
    String dateTimePart = dateString;

    // If has time zone offset, separate the date/time part from the offset
    if (hasZ) {
      dateTimePart = dateString.substring(0, dateString.length() - 1);
    } else if (dateString.matches(".*[+-]\\d{2}:?\\d{0,2}$")) {
      int lastPlusIndex = dateString.lastIndexOf('+');
      int lastMinusIndex = dateString.lastIndexOf('-');
      int offsetIndex = Math.max(lastPlusIndex, lastMinusIndex);

      // Hyphens inside the date sit at index 4 and 7 ("2024-12-02"), so only a sign after index 8
      // is taken as an offset. The text before it is the date/time part.
      if (offsetIndex > 8) { // Ensure it's not part of the date portion
        String offsetStr = dateString.substring(offsetIndex);
        dateTimePart = dateString.substring(0, offsetIndex);

        // Parse the offset
        boolean positive = offsetStr.startsWith("+");
        offsetStr = offsetStr.substring(1); // Remove the sign

        int offsetHours = 0;
        int offsetMinutes = 0;

        if (offsetStr.contains(":")) {
          // Format like +05:30
          String[] parts = offsetStr.split(":");
          offsetHours = Integer.parseInt(parts[0]);
          offsetMinutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } else if (offsetStr.length() == 4) {
          // Format like +0530
          offsetHours = Integer.parseInt(offsetStr.substring(0, 2));
          offsetMinutes = Integer.parseInt(offsetStr.substring(2));
        } else if (offsetStr.length() == 2) {
          // Format like +05
          offsetHours = Integer.parseInt(offsetStr);
        }

        // Calculate the time zone offset in milliseconds
        offsetMillis = (offsetHours * 60L + offsetMinutes) * 60 * 1000;
        // Worked example: "+05:30" gives (5 * 60 + 30) * 60 * 1000 = 19,800,000 ms, and the return
        // below subtracts it to reach UTC. A "-" sign negates the value, so subtracting it adds
        // the offset back.
        if (!positive) {
          offsetMillis = -offsetMillis;
        }
      }
    }

    // Array of formatters to try
    SimpleDateFormat[] formatters = {
      // Full ISO 8601 with milliseconds
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"),

      // ISO 8601 without milliseconds
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),

      // ISO 8601 without seconds
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),

      // Space instead of 'T'
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),

      // Date only
      new SimpleDateFormat("yyyy-MM-dd")
    };

    // Try each formatter
    for (SimpleDateFormat sdf : formatters) {
      try {
        // The date/time part has had its offset removed, so it is read as UTC. The offset is
        // applied after parsing.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // ISO dates are typically UTC
        sdf.setLenient(false); // Set strict parsing
        long timestamp = sdf.parse(dateTimePart).getTime();

        // Apply the time zone offset if one was specified
        return timestamp - offsetMillis;
      } catch (Exception e) {
        // NOT a date, try the next formatter
      }
    }

    throw new Exception("No matching format found for: " + dateString);
  }

  /**
   * Builds a formatted string by combining a prefix and a suffix with a value.
   * This is a helper method for formatTime.
   *
   * @param value The value to be formatted.
   * @param prefix The prefix to be added.
   * @param suffix The suffix to be added.
   * @return The formatted string.
   */
  private String buildFormattedResult(String value, String prefix, String suffix) {
    StringBuilder result = new StringBuilder();
    // A blank prefix or suffix is dropped, so a prefix of only spaces cannot add spacing. The
    // currency, percentage and number formatters follow the same rule.
    if (StringUtils.isBlank(prefix) == false) {
      result.append(prefix);
    }
    result.append(value);
    if (StringUtils.isBlank(suffix) == false) {
      result.append(suffix);
    }
    return result.toString();
  }

  private String getPrice(ValueNode valueNode, PriceType priceType) throws Exception {
    String value = valueNode.getDisplayValue();
    if (StringUtils.isBlank(value)) {
      return "";
    }
    try {
      // if no point ('.') in the string, and there IS a comma (','), replace to '.'
      if (value.indexOf('.') < 0) {
        value = value.replace(',', '.');
      }
      // always two decimal digits, truncated
      BigDecimal bd = new BigDecimal(value);
      // Truncated, not rounded: "12.999" gives "12.99", then priceInt returns "12" and priceFract
      // returns "99". A scale of 2 always puts a '.' in the string, so dotIndex is never -1. For
      // a negative input, "-3.456" gives "-3.45" and priceInt returns "-3".
      String price = bd.setScale(2, RoundingMode.DOWN).toString();
      int dotIndex = price.lastIndexOf('.');

      switch (priceType) {
        case PRICE_INT:
          return price.substring(0, dotIndex);
        case PRICE_FRACT:
          return price.substring(dotIndex + 1);
        case PRICE:
          return price;
        default:
          // RAW, not used by any registered function, returns the input after the comma conversion
          // only.
          return value;
      }
    } catch (Exception e) {
      // The message carries the value but not the original cause.
      throw new Exception("can't convert to price '" + value + "'");
    }
  }

  private static Object getArg(Object[] args, int i) {
    // A missing argument, or a null args array, gives null, which every formatter treats as "use
    // the default".
    return (args == null || i >= args.length) ? null : args[i];
  }

  private static String getStringArg(String spec, String specParamName, Object[] args, int i) {
    Object o = getArg(args, i);
    try {
      return (String) o;
    } catch (ClassCastException e) {
      throw new RuntimeException("string expected, got '" + o + "' for " + specParamName + " in " + spec);
    }
  }

  private static Number getNumberArg(String spec, String specParamName, Object[] args, int i) {
    Object o = getArg(args, i);
    try {
      // A missing number argument becomes 0. A non-Number is converted from its string, so "3"
      // gives 3. intValue() later truncates, so "2.7" gives 2.
      return o == null ? 0 : (Number) o;
    } catch (ClassCastException e) {
      try {
        // not a Number: try to convert its string form
        return new BigDecimal(o.toString());
      } catch (Exception e1) {
        throw new RuntimeException("number expected, got '" + o + "' for " + specParamName + " in " + spec);
      }
    }
  }
}
