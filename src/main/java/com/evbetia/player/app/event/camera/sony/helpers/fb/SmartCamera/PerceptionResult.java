package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Written by hand from the decoder's reads (no .fbs in the tree): slot 0 the person list.
 */
@SuppressWarnings("unused")
public final class PerceptionResult extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public PerceptionResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public Person personList(Person obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int personListLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
}
