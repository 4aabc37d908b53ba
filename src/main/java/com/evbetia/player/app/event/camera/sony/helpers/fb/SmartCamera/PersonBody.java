package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Written by hand from the decoder's reads (no .fbs in the tree): slot 0 bounding box, slot 1 its score.
 */
@SuppressWarnings("unused")
public final class PersonBody extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public PersonBody __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public BoundingBox2d boundingBox(BoundingBox2d obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public float boundingBoxScore() { int o = __offset(6); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
}
