/*
 * A FlatBuffers table with a long stayTime, a vector of DetailGazeTime tables and one BBoxCords
 * table. The vector can be read by index, by its length, or through a Vector wrapper, and each
 * returns null or 0 when the field is absent. To build it, finish the DetailGazeTime tables, their
 * vector and the BBoxCords table first, then pass their offsets to createDetailGazeInfo or the add
 * methods.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class DetailGazeInfo extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static DetailGazeInfo getRootAsDetailGazeInfo(ByteBuffer _bb) { return getRootAsDetailGazeInfo(_bb, new DetailGazeInfo()); }
  public static DetailGazeInfo getRootAsDetailGazeInfo(ByteBuffer _bb, DetailGazeInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public DetailGazeInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public long stayTime() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public DetailGazeTime detailGazeTime(int j) { return detailGazeTime(new DetailGazeTime(), j); }
  /**
   * __vector(o) is where the elements start, and each element is a 4-byte offset, so j = 2 reads
   * the slot 8 bytes in before following it; j should stay below detailGazeTimeLength().
   */
  public DetailGazeTime detailGazeTime(DetailGazeTime obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int detailGazeTimeLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public DetailGazeTime.Vector detailGazeTimeVector() { return detailGazeTimeVector(new DetailGazeTime.Vector()); }
  /**
   * The wrapper is given element size 4 to match the offset slots, and it returns null rather than
   * an empty vector when the field is absent.
   */
  public DetailGazeTime.Vector detailGazeTimeVector(DetailGazeTime.Vector obj) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public BBoxCords bboxCords() { return bboxCords(new BBoxCords()); }
  public BBoxCords bboxCords(BBoxCords obj) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  public static int createDetailGazeInfo(FlatBufferBuilder builder,
      long stayTime,
      int detailGazeTimeOffset,
      int bboxCordsOffset) {
    builder.startTable(3);
    // The 8-byte stayTime is added before the 4-byte offsets, and readers find every field by its
    // vtable slot whatever this order.
    DetailGazeInfo.addStayTime(builder, stayTime);
    DetailGazeInfo.addBboxCords(builder, bboxCordsOffset);
    DetailGazeInfo.addDetailGazeTime(builder, detailGazeTimeOffset);
    return DetailGazeInfo.endDetailGazeInfo(builder);
  }

  public static void startDetailGazeInfo(FlatBufferBuilder builder) { builder.startTable(3); }
  public static void addStayTime(FlatBufferBuilder builder, long stayTime) { builder.addLong(0, stayTime, 0L); }
  public static void addDetailGazeTime(FlatBufferBuilder builder, int detailGazeTimeOffset) { builder.addOffset(1, detailGazeTimeOffset, 0); }
  /**
   * The builder writes back to front, so offsets are added from the last index down: data {a, b,
   * c} is added as c, b, a and reads back with a at index 0.
   */
  public static int createDetailGazeTimeVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startDetailGazeTimeVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addBboxCords(FlatBufferBuilder builder, int bboxCordsOffset) { builder.addOffset(2, bboxCordsOffset, 0); }
  public static int endDetailGazeInfo(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public DetailGazeInfo get(int j) { return get(new DetailGazeInfo(), j); }
    public DetailGazeInfo get(DetailGazeInfo obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
