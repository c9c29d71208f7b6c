package io.qualetor.otgcamera.camera;

import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The {@code <usb-device>} entries of a device filter XML such as res/xml/device_filter.xml. Each
 * entry may name vendor-id, product-id, class, subclass and protocol, in decimal or as 0x hex; an
 * attribute left out matches any value.
 */
public class USBDeviceFilter {
    private static final int ANY = -1;

    private static class Entry {
        int vendorId;
        int productId;
        int deviceClass;
        int subclass;
        int protocol;

        boolean matchesClass(int deviceClass, int subclass, int protocol) {
            return (this.deviceClass == ANY || this.deviceClass == deviceClass)
                    && (this.subclass == ANY || this.subclass == subclass)
                    && (this.protocol == ANY || this.protocol == protocol);
        }

        /**
         * Vendor and product must match the device; class, subclass and protocol may match the
         * device or any one of its interfaces.
         */
        boolean matches(UsbDevice device) {
            if (vendorId != ANY && vendorId != device.getVendorId()) {
                return false;
            }
            if (productId != ANY && productId != device.getProductId()) {
                return false;
            }
            if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
                return true;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (matchesClass(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                        usbInterface.getInterfaceProtocol())) {
                    return true;
                }
            }
            return false;
        }
    }

    private final ArrayList<Entry> mEntries = new ArrayList<>();

    /**
     * Reads the whole document and closes the parser. A malformed number throws
     * NumberFormatException.
     */
    public USBDeviceFilter(XmlResourceParser parser) throws XmlPullParserException, IOException {
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    Entry entry = new Entry();
                    entry.vendorId = readAttribute(parser, "vendor-id");
                    entry.productId = readAttribute(parser, "product-id");
                    entry.deviceClass = readAttribute(parser, "class");
                    entry.subclass = readAttribute(parser, "subclass");
                    entry.protocol = readAttribute(parser, "protocol");
                    mEntries.add(entry);
                }
            }
        } finally {
            parser.close();
        }
    }

    private static int readAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return ANY;
        }
        value = value.trim();
        if (value.startsWith("0x") || value.startsWith("0X")) {
            return Integer.parseInt(value.substring(2), 16);
        }
        return Integer.parseInt(value);
    }

    /**
     * True when any entry matches the device; false for a filter with no entries.
     */
    public boolean matchesHostDevice(UsbDevice device) {
        for (Entry entry : mEntries) {
            if (entry.matches(device)) {
                return true;
            }
        }
        return false;
    }
}
