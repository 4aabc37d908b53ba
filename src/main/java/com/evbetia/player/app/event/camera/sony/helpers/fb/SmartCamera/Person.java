/*
 * Reads a person from a FlatBuffers buffer in place, pointing a view object at each nested table
 * the vtable leads to.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Written by hand from the decoder's reads (no .fbs in the tree): slot 0 body, slot 1 face.
 */
@SuppressWarnings("unused")
public final class Person extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public Person __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Reuses the caller's obj; null when the person has no body field.
   */
  public PersonBody body(PersonBody obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Allocates a new PersonFace on each call; the overload reuses one.
   */
  public PersonFace face() { return face(new PersonFace()); }
  public PersonFace face(PersonFace obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
}
