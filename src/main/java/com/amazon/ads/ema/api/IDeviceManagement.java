/*
 * Defines a Binder IPC contract for querying and controlling a device: device, resource, network
 * and HDMI status, reboot and factory reset, display power, volume, screenshots, Wi-Fi setup,
 * cache clearing and feature checks. A client passes the service binder to Stub.asInterface and
 * gets either the local Stub itself or a Proxy that marshals each call. Each Proxy method writes
 * the interface token and its arguments into a Parcel and sends a fixed transaction code.
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the service's
 * implementation and writes back a no-exception header and the result. Nullable Parcelable values
 * cross the boundary through _Parcel with a leading 0/1 presence flag, and Default is a no-op
 * implementation returning null or false.
 */
package com.amazon.ads.ema.api;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.CacheClearOptions;
import com.amazon.ads.ema.api.model.CacheClearResult;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.amazon.ads.ema.api.model.SystemResources;
import com.amazon.ads.ema.api.model.WifiConfig;

/**
 * Device management API
 * Provides device information, system control, and HDMI management.
 */
public interface IDeviceManagement extends IInterface
{
  /** Identifies this interface for interface token validation. */
  java.lang.String DESCRIPTOR = "com.amazon.ads.ema.api.IDeviceManagement";
  /**
   * The local-side IPC interface. Subclass of Binder implements this interface, stub of aidl is a binder.
   */
  abstract class Stub extends Binder implements IDeviceManagement
  {
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder hands
      // back the Stub itself; asInterface depends on this to skip the Proxy when caller and
      // service share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IDeviceManagement interface,
     * generating a proxy if needed.
     */
    public static IDeviceManagement asInterface(android.os.IBinder obj)
    {
      // A null binder yields a null interface rather than a Proxy around nothing, so callers must
      // check the result before use.
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface returns a non-null value only when the binder object lives in this
      // process and was attached with the same descriptor; calls then run directly with no
      // parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof test keeps a local object registered under this descriptor but of another
      // type from being cast; such a binder falls through to the Proxy path instead.
      if (((iin!=null)&&(iin instanceof IDeviceManagement))) {
        return ((IDeviceManagement)iin);
      }
      // For a binder from another process every call is wrapped by Proxy, which turns it into a
      // transact with the matching TRANSACTION_ code.
      return new IDeviceManagement.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      // The Stub is its own binder, so the object returned here is the one the service hands out
      // to clients.
      return this;
    }
    /** @hide */
    public static final int TRANSACTION_getDeviceInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    /** @hide */
    public static final int TRANSACTION_getSystemResources = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    /** @hide */
    public static final int TRANSACTION_getNetworkStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    /** @hide */
    public static final int TRANSACTION_getHdmiStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    /** @hide */
    public static final int TRANSACTION_refreshHdmiStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    /** @hide */
    public static final int TRANSACTION_rebootDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    /** @hide */
    public static final int TRANSACTION_factoryResetDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    /** @hide */
    public static final int TRANSACTION_wakeScreen = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    /** @hide */
    public static final int TRANSACTION_toggleDisplayPower = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    /** @hide */
    public static final int TRANSACTION_setDisplayPower = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    /** @hide */
    public static final int TRANSACTION_adjustVolume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    /** @hide */
    public static final int TRANSACTION_toggleMute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    /** @hide */
    public static final int TRANSACTION_setVolumeLevel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    /** @hide */
    public static final int TRANSACTION_captureScreen = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    /** @hide */
    public static final int TRANSACTION_configureWifi = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    /** @hide */
    public static final int TRANSACTION_clearCache = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    /** @hide */
    public static final int TRANSACTION_getApiVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    /** @hide */
    public static final int TRANSACTION_isFeatureSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    /**
     * Dispatches on the transaction code; the codes are FIRST_CALL_TRANSACTION plus 0 to 17, so
     * with FIRST_CALL_TRANSACTION equal to 1 getDeviceInfo is 1 and isFeatureSupported is 18.
     * Proxy sends the same constants, so changing an offset on one side only would route calls to
     * the wrong method.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only user call codes carry an interface token; framework codes such as
      // INTERFACE_TRANSACTION lie outside this range and are handled without one. enforceInterface
      // reads the token that writeInterfaceToken placed first, throws SecurityException if it does
      // not match DESCRIPTOR, and leaves the read position at the first argument.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers a descriptor query from the other side with the interface name, and does so
        // without calling any implementation method.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getDeviceInfo:
        {
          // Pattern shared by every result case: call the implementation, write the no-exception
          // header that Proxy consumes with readException, then write the result.
          com.amazon.ads.ema.api.model.DeviceInfo _result = this.getDeviceInfo();
          reply.writeNoException();
          // The result goes out with a presence flag, so a null DeviceInfo from the implementation
          // reaches the client as null. PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the
          // object is a return value.
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getSystemResources:
        {
          com.amazon.ads.ema.api.model.SystemResources _result = this.getSystemResources();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getNetworkStatus:
        {
          com.amazon.ads.ema.api.model.NetworkStatus _result = this.getNetworkStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getHdmiStatus:
        {
          com.amazon.ads.ema.api.model.HdmiStatus _result = this.getHdmiStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_refreshHdmiStatus:
        {
          // The refresh returns only an ApiResponse; the updated state is read with a separate
          // getHdmiStatus call.
          com.amazon.ads.ema.api.model.ApiResponse _result = this.refreshHdmiStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_rebootDevice:
        {
          int _arg0;
          // delaySeconds arrives as a raw int and is passed on unchanged; no range or sign check
          // happens at this layer, so any limit is up to the implementation.
          _arg0 = data.readInt();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.rebootDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_factoryResetDevice:
        {
          boolean _arg0;
          // Booleans travel as an int, and any non-zero value counts as true; Proxy always writes
          // 1 or 0, so preserveNetworkSettings true arrives as 1.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.factoryResetDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_wakeScreen:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.wakeScreen();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_toggleDisplayPower:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.toggleDisplayPower();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setDisplayPower:
        {
          boolean _arg0;
          // Same int-to-boolean decoding as above: 0 means off, anything else means on.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setDisplayPower(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_adjustVolume:
        {
          boolean _arg0;
          // isVolumeUp decodes as true for any non-zero int and false for 0; the step size is left
          // to the implementation.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.adjustVolume(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_toggleMute:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.toggleMute();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setVolumeLevel:
        {
          int _arg0;
          // The volume level is forwarded without clamping, so out-of-range values such as -1
          // reach the implementation as sent.
          _arg0 = data.readInt();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setVolumeLevel(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_captureScreen:
        {
          java.lang.String _arg0;
          // Arguments must be read in the order Proxy.captureScreen wrote them, string first and
          // then int; swapping the reads would misparse the request. The string may be null if the
          // client sent null.
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          com.amazon.ads.ema.api.model.ScreenshotResult _result = this.captureScreen(_arg0, _arg1);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_configureWifi:
        {
          com.amazon.ads.ema.api.model.WifiConfig _arg0;
          // A presence flag of 0 gives the implementation a null WifiConfig, so configureWifi must
          // cope with null input.
          _arg0 = _Parcel.readTypedObject(data, com.amazon.ads.ema.api.model.WifiConfig.CREATOR);
          com.amazon.ads.ema.api.model.ApiResponse _result = this.configureWifi(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_clearCache:
        {
          com.amazon.ads.ema.api.model.CacheClearOptions _arg0;
          // As with Wi-Fi, a client that passes no options sends only a 0 flag, and clearCache
          // receives null.
          _arg0 = _Parcel.readTypedObject(data, com.amazon.ads.ema.api.model.CacheClearOptions.CREATOR);
          com.amazon.ads.ema.api.model.CacheClearResult _result = this.clearCache(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getApiVersion:
        {
          java.lang.String _result = this.getApiVersion();
          reply.writeNoException();
          // The version string is written directly, with no presence flag, and Proxy.getApiVersion
          // reads it back with readString.
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_isFeatureSupported:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          // featureName may be null if the client sent null; the implementation decides what that
          // means.
          boolean _result = this.isFeatureSupported(_arg0);
          reply.writeNoException();
          // Encodes the boolean as 1 or 0, which Proxy.isFeatureSupported decodes by comparing
          // against 0.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Codes not listed, including framework ones, go to Binder.onTransact, which returns
          // false for codes it does not recognise.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    public static class Proxy implements IDeviceManagement
    {
      /**
       * The remote binder that receives every transact; asBinder returns it, so passing it back
       * through asInterface in another process rebuilds an equivalent Proxy.
       */
      public android.os.IBinder mRemote;
      public Proxy(android.os.IBinder remote)
      {
        // The binder is stored as given; a Proxy is normally built through asInterface, which has
        // already ruled out null.
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      /**
       * Returns the same token that every request writes first and that onTransact checks with
       * enforceInterface.
       */
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException
      {
        // Request and reply parcels come from the Parcel pool; the finally block returns both even
        // when transact or readException throws, and neither may be touched after recycle.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.DeviceInfo _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags of 0 make this a two-way call: the thread blocks until the service has run
          // getDeviceInfo and filled _reply.
          mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
          // Reads the header written by writeNoException, or rethrows an exception recorded by the
          // service side; it must come before the result, because the header precedes the result
          // in the reply.
          _reply.readException();
          // Reads the presence flag and then the object, so a null result from the service comes
          // back as null here.
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.DeviceInfo.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.SystemResources _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getSystemResources, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.SystemResources.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.NetworkStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getNetworkStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.NetworkStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.HdmiStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getHdmiStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.HdmiStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          // No arguments follow the token; the reply is a status ApiResponse rather than the HDMI
          // state itself.
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_refreshHdmiStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The delay is written after the token, which is where onTransact reads it with readInt.
          _data.writeInt(delaySeconds);
          mRemote.transact(Stub.TRANSACTION_rebootDevice, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean preserveNetworkSettings) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes true as 1 and false as 0, matching the non-zero test in onTransact.
          _data.writeInt(((preserveNetworkSettings)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_factoryResetDevice, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A call with no arguments: the request holds only the interface token.
          mRemote.transact(Stub.TRANSACTION_wakeScreen, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // No state is sent; the request carries only the token, and whatever the toggle does is
          // decided on the service side.
          mRemote.transact(Stub.TRANSACTION_toggleDisplayPower, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean on) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The target state is sent as 1 for on or 0 for off.
          _data.writeInt(((on)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_setDisplayPower, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean isVolumeUp) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Direction is sent as 1 for up and 0 for down.
          _data.writeInt(((isVolumeUp)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_adjustVolume, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_toggleMute, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int level) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The level is sent exactly as given; no bounds are applied before transact.
          _data.writeInt(level);
          mRemote.transact(Stub.TRANSACTION_setVolumeLevel, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String destinationUri, int displayId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenshotResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The write order, string then int, must match the reads in the captureScreen case of
          // onTransact.
          _data.writeString(destinationUri);
          _data.writeInt(displayId);
          mRemote.transact(Stub.TRANSACTION_captureScreen, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenshotResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // With a null config only a 0 flag follows the token; otherwise a 1 and the WifiConfig's
          // own fields are written, with flags 0 because the object is an argument, not a return
          // value.
          _Parcel.writeTypedObject(_data, config, 0);
          mRemote.transact(Stub.TRANSACTION_configureWifi, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.CacheClearResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Same presence-flag encoding as configureWifi, so a null CacheClearOptions reaches the
          // service as null.
          _Parcel.writeTypedObject(_data, options, 0);
          mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.CacheClearResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getApiVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getApiVersion, _data, _reply, 0);
          _reply.readException();
          // The string is read straight from the reply, matching the plain writeString in
          // onTransact.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isFeatureSupported(java.lang.String featureName) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(featureName);
          mRemote.transact(Stub.TRANSACTION_isFeatureSupported, _data, _reply, 0);
          _reply.readException();
          // Any non-zero int decodes as true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }

  }
  /**
   * The contract methods are listed here by name; their wire codes come from the TRANSACTION_
   * constants in Stub, not from the order of these declarations.
   */
  ApiResponse adjustVolume(boolean isVolumeUp) throws RemoteException;
  ScreenshotResult captureScreen(java.lang.String destinationUri, int displayId) throws RemoteException;
  CacheClearResult clearCache(CacheClearOptions options) throws RemoteException;
  ApiResponse configureWifi(WifiConfig config) throws RemoteException;
  ApiResponse factoryResetDevice(boolean preserveNetworkSettings) throws RemoteException;
  java.lang.String getApiVersion() throws RemoteException;
  DeviceInfo getDeviceInfo() throws RemoteException;
  HdmiStatus getHdmiStatus() throws RemoteException;
  NetworkStatus getNetworkStatus() throws RemoteException;
  SystemResources getSystemResources() throws RemoteException;
  boolean isFeatureSupported(java.lang.String featureName) throws RemoteException;
  ApiResponse rebootDevice(int delaySeconds) throws RemoteException;
  ApiResponse refreshHdmiStatus() throws RemoteException;
  ApiResponse setDisplayPower(boolean on) throws RemoteException;
  ApiResponse setVolumeLevel(int level) throws RemoteException;
  ApiResponse toggleDisplayPower() throws RemoteException;
  ApiResponse toggleMute() throws RemoteException;
  ApiResponse wakeScreen() throws RemoteException;
  /** Default implementation for IDeviceManagement. */
  class Default implements IDeviceManagement
  {
    /** Gets basic device information. */
    @Override public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException
    {
      // Every Default method returns null, or false for isFeatureSupported, and has no other
      // effect, so code that falls back to Default must treat null results as no answer.
      return null;
    }
    /** Gets system resource usage. */
    @Override public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException
    {
      return null;
    }
    /** Gets network connectivity status. */
    @Override public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException
    {
      return null;
    }
    /** Gets HDMI connection status. */
    @Override public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException
    {
      return null;
    }
    /** Triggers a refresh of the HDMI status. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException
    {
      return null;
    }
    /** Reboots the device. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException
    {
      // No reboot happens here; the delay argument is ignored.
      return null;
    }
    /** Performs a factory reset. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean preserveNetworkSettings) throws android.os.RemoteException
    {
      // No reset happens here; preserveNetworkSettings is ignored.
      return null;
    }
    /** Wakes the device screen. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException
    {
      return null;
    }
    /** Toggles the display power on/off. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException
    {
      return null;
    }
    /** Explicitly sets the display power state. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean on) throws android.os.RemoteException
    {
      return null;
    }
    /** Adjusts the system volume. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean isVolumeUp) throws android.os.RemoteException
    {
      return null;
    }
    /** Toggles mute state. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException
    {
      return null;
    }
    /** Sets the volume to a specific level. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int level) throws android.os.RemoteException
    {
      return null;
    }
    /** Captures a screenshot of the current display state. */
    @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String destinationUri, int displayId) throws android.os.RemoteException
    {
      // Neither destinationUri nor displayId is used, and no ScreenshotResult is produced.
      return null;
    }
    /** Configures WiFi network. */
    @Override public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException
    {
      return null;
    }
    /** Clears application caches. */
    @Override public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException
    {
      return null;
    }
    /** Returns the API version. */
    @Override public java.lang.String getApiVersion() throws android.os.RemoteException
    {
      return null;
    }
    /** Checks if a feature is supported. */
    @Override public boolean isFeatureSupported(java.lang.String featureName) throws android.os.RemoteException
    {
      // Reports every feature, including a null name, as unsupported.
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default is backed by no binder, so it cannot be passed to another process, and asInterface
      // on this value returns null.
      return null;
    }
  }
  /**
   * Helpers for nullable Parcelables: one int flag, 1 for present or 0 for null, precedes each
   * object, and both sides of every call use this pair so that the flag and the fields stay in
   * step.
   */
  class _Parcel {
    public static <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> c) {
      // A flag of 0 means null was sent and nothing else is read; any non-zero flag hands the
      // parcel to the creator, which reads the object's fields from the current position.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    public static <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags) {
      // For a non-null value, writes 1 and then the object's fields using the given flags; for
      // null, writes only 0. A null WifiConfig thus adds a single int after the token.
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
}
