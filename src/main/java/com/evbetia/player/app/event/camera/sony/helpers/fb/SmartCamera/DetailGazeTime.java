/*
 * A FlatBuffers table of two longs, start and end, each read as 0 when absent. It has builder
 * helpers for writing it and a Vector type for reading it as an element of DetailGazeInfo's list.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class DetailGazeTime extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static DetailGazeTime getRootAsDetailGazeTime(ByteBuffer _bb) { return getRootAsDetailGazeTime(_bb, new DetailGazeTime()); }
  public static DetailGazeTime getRootAsDetailGazeTime(ByteBuffer _bb, DetailGazeTime obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public DetailGazeTime __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 4 holds field 0 and slot 6 holds field 1, and a stored 0 reads the same as an absent
   * field.
   */
  public long start() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long end() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static int createDetailGazeTime(FlatBufferBuilder builder,
      long start,
      long end) {
    // Two slots are reserved to match the two add methods; end is added first, but readers find it
    // by its own slot.
    builder.startTable(2);
    DetailGazeTime.addEnd(builder, end);
    DetailGazeTime.addStart(builder, start);
    return DetailGazeTime.endDetailGazeTime(builder);
  }

  public static void startDetailGazeTime(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addStart(FlatBufferBuilder builder, long start) { builder.addLong(0, start, 0L); }
  public static void addEnd(FlatBufferBuilder builder, long end) { builder.addLong(1, end, 0L); }
  public static int endDetailGazeTime(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public DetailGazeTime get(int j) { return get(new DetailGazeTime(), j); }
    /**
     * The elements are offsets, so get follows the j-th offset to its table; passing obj reuses it
     * across iterations.
     */
    public DetailGazeTime get(DetailGazeTime obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
