/*
 * Finds a USB HID device on Windows by vendor and product ID and exchanges reports with it, using
 * JNA bindings to the hid, setupapi and kernel32 libraries. Callers set the IDs and then call
 * getHIDHandle. It walks the present HID device interfaces, opens each path with CreateFile, keeps
 * the first whose attributes match, and records that device's report lengths. The open handle
 * lives in HIDHandle, which the feature-report methods, writeFile and readFile all use.
 * CloseHIDDevice releases it and resets it to the invalid value that isOpened tests.
 */
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class USBCommunication {

  private boolean debugMode = false;

  /**
   * Status bytes returned by SetFeatureReport and GetFeatureReport; of these, those methods return
   * only SUCCESS, NOT_OPENED and TRANSFER_FAILED.
   */
  byte HID_DEVICE_SUCCESS = 0x00;
  // Return codes
  byte HID_DEVICE_NOT_FOUND = 0x01;
  byte HID_DEVICE_NOT_OPENED = 0x02;
  byte HID_DEVICE_ALREADY_OPENED = 0x03;
  byte HID_DEVICE_TRANSFER_TIMEOUT = 0x04;
  byte HID_DEVICE_TRANSFER_FAILED = 0x05;
  byte HID_DEVICE_CANNOT_GET_HID_INFO = 0x06;
  byte HID_DEVICE_HANDLE_ERROR = 0x07;
  byte HID_DEVICE_INVALID_BUFFER_SIZE = 0x08;

  // private class members
  // HID device identifiers
  private short vendorID;
  private short productID;
  /**
   * Report sizes in bytes, copied from HIDP_CAPS by getHIDHandle; they stay zero until a matching
   * device has been found.
   */
  private short InputReportLength;
  private short OutputReportLength;
  private short FeatureReportLength;

  /**
   * INVALID_HANDLE_VALUE means no device is open; getHIDHandle sets this field and CloseHIDDevice
   * resets it.
   */
  private WinNT.HANDLE HIDHandle = WinBase.INVALID_HANDLE_VALUE;

  public void SetVendorID(short vid) {
    vendorID = vid;
  }

  public void SetProductID(short pid) {
    productID = pid;
  }

  public short GetInputReportLength() {
    return InputReportLength;
  }

  public short GetOutputReportLength() {
    return OutputReportLength;
  }

  public short GetFeatureReportLength() {
    return FeatureReportLength;
  }

  /**
   * JNA mirror of a Windows GUID; the field order fixes the native layout of 4 + 2 + 2 + 8 = 16
   * bytes.
   */
  public static class GUID extends Structure {
    public int Data1;
    public short Data2;
    public short Data3;
    public byte[] Data4 = new byte[8];

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] { "Data1", "Data2", "Data3", "Data4" });
    }
  }

  /**
   * A separate handle type, so the setupapi signatures only take a device information set.
   */
  public static class HDEVINFO extends WinNT.HANDLE {
  };

  public static class SP_DEVINFO_DATA extends Structure {
    public int cbSize;
    public GUID ClassGuid = new GUID();
    public int DevInst; // DEVINST handle
    public Pointer Reserved; // ULONG_PTR

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] { "cbSize", "ClassGuid", "DevInst", "Reserved" });
    }
  }

  /**
   * Filled in by SetupDiEnumDeviceInterfaces; cbSize must hold this structure's size before the
   * call.
   */
  public static class SP_DEVICE_INTERFACE_DATA extends Structure {
    public int cbSize;
    public GUID InterfaceClassGuid = new GUID();
    public int Flags;
    public Pointer Reserved; // ULONG_PTR, so cbSize is 28 on 32-bit and 32 on 64-bit Windows

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] { "cbSize", "InterfaceClassGuid", "Flags", "Reserved" });
    }
  }

  /**
   * A fixed cbSize header followed by a wide-character path. ALIGN_NONE removes padding so the
   * path sits directly after cbSize. getHIDHandle replaces devicePath with an array sized from the
   * first detail call.
   */
  public static class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure {
    public int cbSize;

    public SP_DEVICE_INTERFACE_DETAIL_DATA() {
      super();
      setAlignType(Structure.ALIGN_NONE);
    }

    public char devicePath[] = new char[1];

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] { "cbSize", "devicePath" });
    }
  }

  /**
   * Size must be set before HidD_GetAttributes; VendorID and ProductID are compared with the
   * configured IDs.
   */
  public static class HIDD_ATTRIBUTES extends Structure {
    public int Size;
    public short VendorID;
    public short ProductID;
    public short VersionNumber;

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] { "Size", "VendorID", "ProductID", "VersionNumber" });
    }
  }

  /**
   * getHIDHandle keeps only the three report byte lengths. The 17 Reserved shorts keep the later
   * counts at their native offsets.
   */
  public static class HIDP_CAPS extends Structure {
    public short Usage;
    public short UsagePage;
    public short InputReportByteLength;
    public short OutputReportByteLength;
    public short FeatureReportByteLength;
    public short[] Reserved = new short[17];
    public short NumberLinkConnectionNodes;
    public short NumberInputButtonCaps;
    public short NumberInputValueCaps;
    public short NumberInputDataIndices;
    public short NumberOutputButtonCaps;
    public short NumberOutputValueCaps;
    public short NumberOutputDateIndices;
    public short NumberFeatureButtonCaps;
    public short NumberFeatureValueCaps;
    public short NumberFeatureDataIndices;

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(
          new String[] { "Usage", "UsagePage", "InputReportByteLength", "OutputReportByteLength",
              "FeatureReportByteLength", "Reserved", "NumberLinkConnectionNodes", "NumberInputButtonCaps",
              "NumberInputValueCaps", "NumberInputDataIndices", "NumberOutputButtonCaps", "NumberOutputValueCaps",
              "NumberOutputDateIndices", "NumberFeatureButtonCaps", "NumberFeatureValueCaps",
              "NumberFeatureDataIndices" });
    }
  }

  /**
   * loadLibrary binds each method by name. UNICODE_OPTIONS maps strings to the wide-character
   * entry points. The int results are treated as nonzero on success by their callers.
   */
  public interface Hid extends WinNT {
    Hid INSTANCE = Native.loadLibrary("hid", Hid.class, W32APIOptions.UNICODE_OPTIONS);

    void HidD_GetHidGuid(GUID hidGuid);

    int HidD_GetAttributes(HANDLE hidDevice, HIDD_ATTRIBUTES attributes);

    int HidD_GetPreparsedData(HANDLE device, PointerByReference preparsedData);

    int HidP_GetCaps(Pointer preparsedData, HIDP_CAPS capabilities);

    boolean HidD_SetFeature(HANDLE HidDeviceObject, byte[] lpReportBuffer, int ReportBufferLength);

    boolean HidD_GetFeature(HANDLE HidDeviceObject, byte[] lpReportBuffer, int ReportBufferLength);

    boolean HidD_FreePreparsedData(Pointer preparsedData);

  }

  /**
   * The DIGCF values are bit flags combined with OR; getHIDHandle uses DEVICEINTERFACE | PRESENT
   * to list only attached devices that expose the interface class.
   */
  public interface Setupapi extends WinNT {
    Setupapi INSTANCE = Native.loadLibrary("setupapi", Setupapi.class, W32APIOptions.UNICODE_OPTIONS);

    int DIGCF_DEFAULT = 1;
    int DIGCF_PRESENT = 2;
    int DIGCF_ALLCLASSES = 4;
    int DIGCF_PROFILE = 8;
    int DIGCF_DEVICEINTERFACE = 16;

    HDEVINFO SetupDiGetClassDevs(GUID classGuid, String _enumerator, WinDef.HWND hwndParent, int dwFlags);

    int SetupDiEnumDeviceInterfaces(HDEVINFO hDevInfoSet, SP_DEVINFO_DATA devinfo, GUID InterfaceClassGuid,
        int MemberIndex, SP_DEVICE_INTERFACE_DATA devInterfaceData);

    int SetupDiGetDeviceInterfaceDetail(HDEVINFO hDevInfoSet, SP_DEVICE_INTERFACE_DATA devInterfaceData,
        SP_DEVICE_INTERFACE_DETAIL_DATA devInterfaceDetail, int DeviceInterfaceDetailDataSize,
        IntByReference RequiredSize, SP_DEVINFO_DATA devinfo);

    int SetupDiDestroyDeviceInfoList(HDEVINFO hDevInfoSet);
  }

  protected void debug(String str) {
    if (debugMode) {
      System.out.println(str);
    }
  }

  /**
   * Turns a Windows error code into its system message. FormatMessage allocates the buffer itself,
   * so the text is copied into a Java string before LocalFree releases it. The w32.ascii system
   * property selects narrow-character reading; otherwise the text is read as wide characters.
   */
  private String getSystemError(int error_code) {
    Kernel32 lib = Kernel32.INSTANCE;
    boolean is_ascii = Boolean.getBoolean("w32.ascii");
    PointerByReference buffer = new PointerByReference();
    lib.FormatMessage(WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER
        | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS, null, error_code, 0, buffer, 0, null);
    Pointer pbuf = buffer.getValue();
    String result = pbuf.getString(0, !is_ascii);
    lib.LocalFree(pbuf);
    return result;
  }

  /**
   * Returns true with HIDHandle and the report lengths set when a device matching vendorID and
   * productID is opened, and false otherwise.
   */
  boolean getHIDHandle() {
    int err = 0;
    WinNT.HANDLE deviceHandle = null;

    HIDD_ATTRIBUTES deviceAttributes;
    PointerByReference preparsedData = null;
    HIDP_CAPS Caps;

    // get GUID
    GUID HidGuid = new GUID();
    // The HID interface class GUID, used both to build the device set and to enumerate it.
    Hid.INSTANCE.HidD_GetHidGuid(HidGuid);

    // set device information set handle
    HDEVINFO devInfoSet = Setupapi.INSTANCE.SetupDiGetClassDevs(HidGuid, null, null,
        Setupapi.DIGCF_DEVICEINTERFACE | Setupapi.DIGCF_PRESENT);

    // find USB HID devices with given VID and PID
    boolean keepLookingForDevice = true;
    // iDev is the member index. The loop ends when enumeration returns 0, when the detail lookup
    // fails, or when a match clears keepLookingForDevice.
    for (int iDev = 0; keepLookingForDevice; iDev++) {
      // initiate exit condition
      deviceHandle = WinBase.INVALID_HANDLE_VALUE;

      // fill device interface data structure
      SP_DEVICE_INTERFACE_DATA devInfoData = new SP_DEVICE_INTERFACE_DATA();
      devInfoData.cbSize = devInfoData.size();
      int res = Setupapi.INSTANCE.SetupDiEnumDeviceInterfaces(devInfoSet, null, HidGuid, iDev, devInfoData);
      if (res == 0) {
        // No more devices
        break;
      }

      // get full data size required
      IntByReference dwSize = new IntByReference();
      // This call passes a null buffer and zero size only to learn the required size in dwSize;
      // its result is overwritten below.
      res = Setupapi.INSTANCE.SetupDiGetDeviceInterfaceDetail(devInfoSet, devInfoData, null, 0, dwSize, null);

      // fill device information data structure
      SP_DEVICE_INTERFACE_DETAIL_DATA devInfoDataDetail = new SP_DEVICE_INTERFACE_DETAIL_DATA();
      // cbSize is the header size, not the size of the enlarged array: on 32-bit Windows, as with
      // ALIGN_NONE, 4 bytes of cbSize plus one 2-byte char, 6; on 64-bit Windows it is padded to 8.
      devInfoDataDetail.cbSize = Native.POINTER_SIZE == 8 ? 8 : (new SP_DEVICE_INTERFACE_DETAIL_DATA()).size();
      devInfoDataDetail.devicePath = new char[dwSize.getValue()];
      // get device data
      res = Setupapi.INSTANCE.SetupDiGetDeviceInterfaceDetail(devInfoSet, devInfoData, devInfoDataDetail,
          dwSize.getValue(), dwSize, null);

      // GetLastError is read straight after the call, before later calls can overwrite it.
      err = Kernel32.INSTANCE.GetLastError();
      if (res == 0) {
        debug("SetupDiGetDeviceInterfaceDetail: " + getSystemError(err));
        break;
      }

      // Opens the interface path for read and write with shared access, so other openers are not
      // locked out.
      deviceHandle = Kernel32.INSTANCE.CreateFile(Native.toString(devInfoDataDetail.devicePath),
          WinNT.GENERIC_READ | WinNT.GENERIC_WRITE,
          WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
          null, WinNT.OPEN_EXISTING, 0, null);
      // A failure is only logged; the IDs are still compared below.
      if (deviceHandle == WinBase.INVALID_HANDLE_VALUE) {
        err = Kernel32.INSTANCE.GetLastError();
        debug("For device with index " + iDev + " CreateFile: " + getSystemError(err));
      }

      // fill attributes data structures
      deviceAttributes = new HIDD_ATTRIBUTES();
      deviceAttributes.Size = deviceAttributes.size();
      res = Hid.INSTANCE.HidD_GetAttributes(deviceHandle, deviceAttributes);
      if (res == 0) {
        err = Kernel32.INSTANCE.GetLastError();
        debug("For device with index " + iDev + " HidD_GetAttributes: " + getSystemError(err));
      }

      // check whether device was found
      if ((deviceAttributes.VendorID == vendorID) && (deviceAttributes.ProductID == productID)) {
        debug("Device is found");
        keepLookingForDevice = false;
      } else {
        Kernel32.INSTANCE.CloseHandle(deviceHandle);
      }
    }

    Setupapi.INSTANCE.SetupDiDestroyDeviceInfoList(devInfoSet);
    // Each iteration resets deviceHandle before any break can happen. So here it is either the
    // matched handle or INVALID_HANDLE_VALUE.
    HIDHandle = deviceHandle;

    if (deviceHandle.equals(WinBase.INVALID_HANDLE_VALUE)) {
      // toHexString sign-extends negative shorts, so (short)0x8086 prints as ffff8086.
      debug("Device with VID=0x" + Integer.toHexString(vendorID)
          + " and PID=0x" + Integer.toHexString(productID) + " not found");
      return false;
    }

    // Get device capabilities
    preparsedData = new PointerByReference();
    // The report lengths come from the capabilities decoded from the device's preparsed data.
    Hid.INSTANCE.HidD_GetPreparsedData(deviceHandle, preparsedData);
    Caps = new HIDP_CAPS();
    Hid.INSTANCE.HidP_GetCaps(preparsedData.getValue(), Caps);
    Hid.INSTANCE.HidD_FreePreparsedData(preparsedData.getValue());
    InputReportLength = Caps.InputReportByteLength;
    OutputReportLength = Caps.OutputReportByteLength;
    FeatureReportLength = Caps.FeatureReportByteLength;

    return true;
  }

  public boolean isOpened() {
    if (HIDHandle != WinBase.INVALID_HANDLE_VALUE) {
      return true;
    }
    return false;
  }

  /**
   * Closes only a held handle and then resets the field, so a repeated call does nothing. Later
   * feature-report calls return HID_DEVICE_NOT_OPENED.
   */
  public void CloseHIDDevice() {
    if (HIDHandle != WinBase.INVALID_HANDLE_VALUE) {
      Kernel32.INSTANCE.CloseHandle(HIDHandle);
      HIDHandle = WinBase.INVALID_HANDLE_VALUE;
    }
  }

  /**
   * Sends buf as a feature report, giving Windows bytes as the length, which may be shorter than
   * the array.
   */
  public byte SetFeatureReport(byte[] buf, short bytes) {
    if (HIDHandle.equals(WinBase.INVALID_HANDLE_VALUE)) {
      return HID_DEVICE_NOT_OPENED;
    } else {
      if (!Hid.INSTANCE.HidD_SetFeature(HIDHandle, buf, bytes)) {
        return HID_DEVICE_TRANSFER_FAILED;
      }
      return HID_DEVICE_SUCCESS;
    }
  }

  /**
   * Reads a feature report into buf in place, using the full array length as the report size.
   */
  public byte GetFeatureReport(byte[] buf) {
    if (HIDHandle.equals(WinBase.INVALID_HANDLE_VALUE)) {
      return HID_DEVICE_NOT_OPENED;
    } else {
      if (!Hid.INSTANCE.HidD_GetFeature(HIDHandle, buf, buf.length)) {
        return HID_DEVICE_TRANSFER_FAILED;
      }
      return HID_DEVICE_SUCCESS;
    }
  }

  /**
   * Returns the byte count Windows stored, or -1 if the call never set it. Unlike the
   * feature-report methods, this does not check for an open handle first.
   */
  public int writeFile(byte[] buf) {
    IntByReference NumberOfBytesWritten = new IntByReference(-1);
    Kernel32.INSTANCE.WriteFile(HIDHandle, buf, buf.length, NumberOfBytesWritten, null);
    return NumberOfBytesWritten.getValue();
  }

  /**
   * Wrapping buf makes ReadFile fill the caller's array. The handle was opened without overlapped
   * flags, so the call is synchronous. The result is the bytes read, or -1 if never set.
   */
  public int readFile(byte[] buf) {
    ByteBuffer bb = ByteBuffer.wrap(buf);
    IntByReference NumberOfBytesRead = new IntByReference(-1);
    Kernel32.INSTANCE.ReadFile(HIDHandle, bb, buf.length, NumberOfBytesRead, null);
    return NumberOfBytesRead.getValue();
  }

  /**
   * The GetLastError result is discarded; debug turns console output from debug() on or off.
   */
  public USBCommunication(boolean debug) {
    Kernel32.INSTANCE.GetLastError();
    debugMode = debug;
  }
}
