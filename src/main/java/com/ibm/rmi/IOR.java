/*
 * Builds and reads stringified IORs that carry one IIOP profile. stringify uses Writer to write
 * the type id, a profile count of one and the profile body, which is itself an encapsulation, then
 * hex-encodes the result after IOR:. parse undoes this with Reader, taking whichever byte order
 * each encapsulation's first octet names. Only host, port and object key are kept, in a Profile.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * An IOR with one IIOP profile, read from and written to its stringified CDR form.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    private static final int TAG_INTERNET_IOP = 0;

    private final String typeId;

    private final Profile profile;

    public IOR(com.ibm.rmi.corba.ORB orb, String typeId, String host, int port, ObjectKey key)
    {
        this.typeId = typeId;
        this.profile = new Profile(host, port, key);
    }

    /**
     * Reads a stringified IOR: its type id and its first IIOP profile (1.0 to 1.2; what follows the
     * key is skipped).
     */
    public static IOR parse(com.ibm.rmi.corba.ORB orb, String str)
    {
        if (!str.regionMatches(true, 0, "IOR:", 0, 4))
        {
            throw new org.omg.CORBA.BAD_PARAM("Not a stringified IOR: " + str);
        }
        // The hex after the four prefix characters is the encapsulation; a bad hex digit or an odd
        // length makes parseHex throw IllegalArgumentException.
        Reader ior = new Reader(HexFormat.of().parseHex(str.substring(4)));
        String typeId = ior.string();
        // Profiles with other tags are read as octet sequences and passed over; the first IIOP
        // profile wins.
        for (int profiles = ior.ulong(); profiles > 0; profiles--)
        {
            int tag = ior.ulong();
            byte[] data = ior.octets();
            if (tag == TAG_INTERNET_IOP)
            {
                Reader profile = new Reader(data);
                // The two version octets sit right after the byte order octet, so no alignment is
                // needed before them.
                profile.buffer.getShort(); // IIOP version
                String host = profile.string();
                profile.align(2);
                // The port is an unsigned short, so masking with 0xFFFF turns a read of -1 into
                // 65535.
                int port = profile.buffer.getShort() & 0xFFFF;
                return new IOR(orb, typeId, host, port, new ObjectKey(profile.octets()));
            }
        }
        throw new org.omg.CORBA.BAD_PARAM("No IIOP profile in " + str);
    }

    public String getTypeId()
    {
        return typeId;
    }

    public Profile getProfile()
    {
        return profile;
    }

    /**
     * A callback IOR, whose address is not known yet, names no host.
     */
    public boolean isHeadless()
    {
        return profile.getHost() == null || profile.getHost().isEmpty();
    }

    /**
     * "IOR:" and the hex of a big-endian CDR encapsulation with one IIOP 1.0 profile.
     */
    public String stringify()
    {
        Writer body = new Writer();
        // IIOP version 1.0, as two octets.
        body.write(new byte[] { 1, 0 }, 0, 2);
        body.string(profile.getHost() == null ? "" : profile.getHost());
        body.align(2);
        // write(int) keeps only the low eight bits, so port 2809 (0x0AF9) goes out as 0x0A, then
        // 0xF9.
        body.write(profile.getPort() >> 8);
        body.write(profile.getPort());
        body.octets(profile.getObjectKeyObject().getBytes());

        Writer ior = new Writer();
        ior.string(typeId);
        ior.ulong(1);
        ior.ulong(TAG_INTERNET_IOP);
        // The profile body goes in as an octet sequence with its own byte order octet, so its
        // alignment counts from its own start.
        ior.octets(body.toByteArray());
        return "IOR:" + HexFormat.of().formatHex(ior.toByteArray());
    }

    /**
     * Writes a big-endian encapsulation; alignment counts from its byte order octet.
     */
    private static final class Writer extends ByteArrayOutputStream
    {
        Writer()
        {
            // The leading 0 is the big-endian byte order octet, which Reader reads as such.
            write(0);
        }

        void align(int n)
        {
            while (size() % n != 0)
            {
                write(0);
            }
        }

        void ulong(int value)
        {
            align(4);
            write(ByteBuffer.allocate(4).putInt(value).array(), 0, 4);
        }

        void string(String s)
        {
            byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
            // A CDR string length includes the NUL written after the bytes.
            ulong(bytes.length + 1);
            write(bytes, 0, bytes.length);
            write(0);
        }

        void octets(byte[] bytes)
        {
            ulong(bytes.length);
            write(bytes, 0, bytes.length);
        }
    }

    /**
     * Reads an encapsulation in the byte order its first octet names.
     */
    private static final class Reader
    {
        final ByteBuffer buffer;

        Reader(byte[] bytes)
        {
            buffer = ByteBuffer.wrap(bytes);
            // Octet 0 means big-endian; any other value is taken as little-endian.
            buffer.order(buffer.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }

        void align(int n)
        {
            // Rounds the position up to a multiple of n, counting from the buffer start with the
            // byte order octet included: at 5, align(4) moves to 8; at 8 it stays.
            buffer.position((buffer.position() + n - 1) / n * n);
        }

        int ulong()
        {
            align(4);
            return buffer.getInt();
        }

        String string()
        {
            byte[] bytes = new byte[ulong()];
            buffer.get(bytes);
            // The length counts the terminating NUL, which is dropped; a zero length gives an
            // empty string rather than a negative count.
            return new String(bytes, 0, Math.max(bytes.length - 1, 0), StandardCharsets.ISO_8859_1);
        }

        byte[] octets()
        {
            byte[] bytes = new byte[ulong()];
            buffer.get(bytes);
            return bytes;
        }
    }
}
