/*
 * A FlatBuffers table of four int edges, left, top, right and bottom, each read through its vtable
 * slot and read as 0 when absent. createBoundingBox2d writes all four in one call; otherwise
 * callers use start, the add methods and end, in that order.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class BoundingBox2d extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static BoundingBox2d getRootAsBoundingBox2d(ByteBuffer _bb) { return getRootAsBoundingBox2d(_bb, new BoundingBox2d()); }
  public static BoundingBox2d getRootAsBoundingBox2d(ByteBuffer _bb, BoundingBox2d obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public BoundingBox2d __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slots 4, 6, 8 and 10 hold fields 0 to 3, and a left of 0 reads the same whether or not the
   * field was stored.
   */
  public int left() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int top() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int right() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int bottom() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createBoundingBox2d(FlatBufferBuilder builder,
      int left,
      int top,
      int right,
      int bottom) {
    builder.startTable(4);
    // Fields are added last to first; this order does not affect readers, which find each value by
    // its vtable slot.
    BoundingBox2d.addBottom(builder, bottom);
    BoundingBox2d.addRight(builder, right);
    BoundingBox2d.addTop(builder, top);
    BoundingBox2d.addLeft(builder, left);
    return BoundingBox2d.endBoundingBox2d(builder);
  }

  public static void startBoundingBox2d(FlatBufferBuilder builder) { builder.startTable(4); }
  public static void addLeft(FlatBufferBuilder builder, int left) { builder.addInt(0, left, 0); }
  public static void addTop(FlatBufferBuilder builder, int top) { builder.addInt(1, top, 0); }
  public static void addRight(FlatBufferBuilder builder, int right) { builder.addInt(2, right, 0); }
  public static void addBottom(FlatBufferBuilder builder, int bottom) { builder.addInt(3, bottom, 0); }
  public static int endBoundingBox2d(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public BoundingBox2d get(int j) { return get(new BoundingBox2d(), j); }
    /**
     * __element(j) is the position of the j-th offset in the vector, and __indirect turns it into
     * the table's position; j is expected to be below the vector's length.
     */
    public BoundingBox2d get(BoundingBox2d obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
