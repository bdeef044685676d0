/*
 * Holds a service UUID and a list of characteristic entries, each of which can hold descriptor
 * entries, with values kept as hex text. toString renders the service and its characteristics as
 * tab-indented lines. The nested class turns the hex text back into bytes and into a readable
 * string for display.
 */
package tw.com.jalvibex.debugger.utility;

import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.debugger.utility.parser.ParserUtils;

public class MyGattService {
    String uuid;
    private List<CharDes> items = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // Each characteristic adds a line with its UUID and property number, then a
        // double-indented value line that shows 00 for an empty value. Descriptors nested under a
        // characteristic are not printed.
        String ret = this.uuid + "\n";
        for (CharDes s : items) {
            ret += "\t" + s.uuid;
            ret += " " + s.property;
            ret += "\n";
            ret += "\t\t" + (s.value.length() != 0 ? s.value : "00") + "\n";
        }
        return ret;
    }

    public List<CharDes> getItems() {
        return items;
    }

    public void setItems(List<CharDes> items) {
        this.items = items;
    }

    public void addItem(CharDes t) {
        this.items.add(t);
    }

    public static class CharDes {
        String uuid;
        String value;
        boolean isDescriptor = false;
        private List<CharDes> items = new ArrayList<>();
        int property = 0;
        int permission = 0;

        public List<CharDes> getItems() {
            return items;
        }

        public void setItems(List<CharDes> items) {
            this.items = items;
        }

        public void setDescriptor(boolean isDescriptor) {
            this.isDescriptor = isDescriptor;
        }

        public void addItem(CharDes t) {
            // Adding through a characteristic marks the child as a descriptor, so nesting sets
            // isDescriptor rather than the caller.
            t.setDescriptor(true);
            this.items.add(t);
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setValueText(String value) {
            // Stores what ParserUtils.parse2 returns for the text's default-charset bytes instead
            // of the text itself.
            this.value = ParserUtils.parse2(value.getBytes());
        }

        public int getProperty() {
            return property;
        }

        public void setProperty(String property) {
            // Integer.valueOf throws NumberFormatException on text that is not a decimal integer.
            this.property = Integer.valueOf(property);
        }

        public void setProperty(int property) {
            this.property = property;
        }

        public int getPermission() {
            return permission;
        }

        public void setPermission(int permission) {
            this.permission = permission;
        }

        public void setPermission(String permission) {
            this.permission = Integer.valueOf(permission);
        }

        public boolean isDescriptor() {
            return isDescriptor;
        }


        /**
         * Parses the value as hex pairs. An odd-length string is left-padded with 0 so it splits
         * evenly, for example "abc" becomes "0abc", giving 0x0a and 0xbc. A non-hex character
         * makes Integer.parseInt throw.
         */
        public byte[] hexToByteArray() {
            String hex = this.value;
            if (hex.length() % 2 != 0) hex = "0" + hex;
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                int index = i * 2;
                int j = Integer.parseInt(hex.substring(index, index + 2), 16);
                // The cast keeps the low eight bits, so the pair "ff" parses to 255 and is stored
                // as -1.
                bytes[i] = (byte) j;
            }
            return bytes;
        }

        public byte[] getValueArray() {
            return hexToByteArray();
        }

        public String getTextValue() {
            // Only UUIDs that SampleGattAttributes reports as printable are decoded as UTF-8. Any
            // other UUID gives an empty string, which getPrintableValue replaces with the hex
            // form.
            if (!SampleGattAttributes.isPrintable(this.uuid)) return "";
            String ret = "";
            byte[] b = hexToByteArray();
            try {
                ret = new String(b, "UTF-8");
            }catch (Exception e) {
            }
            return ret;
        }

        public String getPrintableValue() {
            String s = getTextValue();
            // Falls back to the hex text with a 0x prefix, so "48" becomes "0x48", while an empty
            // value stays empty.
            if (s.length() == 0) s = (getValue().length() != 0 ? "0x" : "") + getValue();
            return s;
        }
    }
}
