/*
 * Starting point for decoding a person-analysis buffer: getRootAsPersonAnalysisTop finds the root
 * table, and perception leads on through PerceptionResult and Person to the face and body tables.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Written by hand from the decoder's reads (no .fbs in the tree): slot 0 perception.
 */
@SuppressWarnings("unused")
public final class PersonAnalysisTop extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static PersonAnalysisTop getRootAsPersonAnalysisTop(ByteBuffer _bb) { return getRootAsPersonAnalysisTop(_bb, new PersonAnalysisTop()); }
  /**
   * Switches the caller's buffer to little-endian, then reads the root offset at its position; for
   * example, position 0 holding 12 puts the root table at 12.
   */
  public static PersonAnalysisTop getRootAsPersonAnalysisTop(ByteBuffer _bb, PersonAnalysisTop obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public PersonAnalysisTop __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Null when the perception field is absent.
   */
  public PerceptionResult perception(PerceptionResult obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
}
