// Stand-in for the runtime of generated functions: group of variables passed to or from a call.
package GarriLia.ObFunction;

import GarriLia.ObRTTypes.ObField;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * On the wire a group is the text of each of its fields in marshal order, each as a 4-byte
 * little-endian length followed by the UTF-8 bytes.
 */
public abstract class ObVariableGroup implements Cloneable {

    /** The group's fields in marshal order. */
    protected abstract List<ObField> fields();

    /** A new group of the same class (public no-arg constructor) holding the same values. */
    public Object clone() throws CloneNotSupportedException {
        try {
            ObVariableGroup g = getClass().getDeclaredConstructor().newInstance();
            g.copy(this);
            return g;
        } catch (ReflectiveOperationException e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    /** Assigns the values of from's fields, by position. */
    public void copy(ObVariableGroup from) {
        List<ObField> mine = fields();
        List<ObField> theirs = from.fields();
        for (int i = 0; i < mine.size() && i < theirs.size(); i++) {
            mine.get(i).assign(theirs.get(i));
        }
    }

    /** Reads what writeToCSStream wrote; an I/O failure is thrown as UncheckedIOException. */
    public void readVariablesFromCSStream(DataInputStream in) {
        try {
            for (ObField f : fields()) {
                f.fromString(readString(in));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeToCSStream(DataOutputStream out) throws IOException {
        for (ObField f : fields()) {
            writeString(out, f.toString());
        }
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(Integer.reverseBytes(b.length));
        out.write(b);
    }

    static String readString(DataInputStream in) throws IOException {
        int len = Integer.reverseBytes(in.readInt());
        if (len < 0) throw new StreamCorruptedException(String.valueOf(len));
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
