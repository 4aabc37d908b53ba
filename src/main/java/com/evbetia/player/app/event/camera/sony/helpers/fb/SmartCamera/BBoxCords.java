/*
 * Reads and writes a FlatBuffers table that holds three BoundingBox2d sub-tables, first, last and
 * conf, plus a float confScore. Readers find each field through the table's vtable and return null
 * or 0.0f when it is absent. The static builder methods write the same four slots, and the
 * sub-tables must be finished before this table is started.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class BBoxCords extends Table {
  /**
   * Calling the constant ties this class to a FlatBuffers runtime that defines it; a runtime
   * without it fails with a linkage error here.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static BBoxCords getRootAsBBoxCords(ByteBuffer _bb) { return getRootAsBBoxCords(_bb, new BBoxCords()); }
  /**
   * The int at the buffer's position is the root table's offset from that position, so position 0
   * holding 16 puts the table at 16. The call also switches the caller's buffer to little-endian.
   */
  public static BBoxCords getRootAsBBoxCords(ByteBuffer _bb, BBoxCords obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public BBoxCords __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public BoundingBox2d first() { return first(new BoundingBox2d()); }
  /**
   * __offset(4) is the vtable slot of field 0 (4 + 2 × id), and the stored value is a relative
   * offset that __indirect follows to the sub-table; passing obj reuses it instead of allocating.
   */
  public BoundingBox2d first(BoundingBox2d obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public BoundingBox2d last() { return last(new BoundingBox2d()); }
  public BoundingBox2d last(BoundingBox2d obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public BoundingBox2d conf() { return conf(new BoundingBox2d()); }
  public BoundingBox2d conf(BoundingBox2d obj) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public float confScore() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  public static int createBBoxCords(FlatBufferBuilder builder,
      int first,
      int last,
      int conf,
      float conf_score) {
    // Each BoundingBox2d offset passed in must come from a finished table, because the builder
    // rejects starting a table while another is open.
    builder.startTable(4);
    BBoxCords.addConfScore(builder, conf_score);
    BBoxCords.addConf(builder, conf);
    BBoxCords.addLast(builder, last);
    BBoxCords.addFirst(builder, first);
    return BBoxCords.endBBoxCords(builder);
  }

  public static void startBBoxCords(FlatBufferBuilder builder) { builder.startTable(4); }
  public static void addFirst(FlatBufferBuilder builder, int firstOffset) { builder.addOffset(0, firstOffset, 0); }
  public static void addLast(FlatBufferBuilder builder, int lastOffset) { builder.addOffset(1, lastOffset, 0); }
  public static void addConf(FlatBufferBuilder builder, int confOffset) { builder.addOffset(2, confOffset, 0); }
  /**
   * A confScore equal to the default 0.0 is normally not written, and the reader returns 0.0f for
   * it anyway.
   */
  public static void addConfScore(FlatBufferBuilder builder, float confScore) { builder.addFloat(3, confScore, 0.0); }
  public static int endBBoxCords(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public BBoxCords get(int j) { return get(new BBoxCords(), j); }
    public BBoxCords get(BBoxCords obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
