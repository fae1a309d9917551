/*
 * Records where a daemon process can be reached: process id, port, IP address bytes and an
 * optional user name. It converts to and from a line-based text form. writeTo emits pid, port and
 * address on separate lines, plus a fourth line with the user only when one is set, and readFrom
 * parses the same layout back into this object in place. isOK gates writing, and equals and
 * hashCode compare all four fields so records read back can be matched against known ones.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

public class TsDaemonInfo {

    private int pid;
    private int port;
    private byte[] address;

    private String userName;


    /**
     * A null address becomes an empty array, which keeps getAddress non-null but makes isOK false
     * until readFrom sets a 4- or 16-byte address.
     */
    public TsDaemonInfo(int pid, int port, byte[] address, String userName) {
        this.pid = pid;
        this.port = port;
        if (address == null) {
            address = new byte[0];
        }
        this.address = address;
        this.userName = userName;
    }

    /**
     * Overwrites this object's fields and returns it. The user line may be absent, matching
     * writeTo's output when userName is null, and then userName becomes null.
     */
    @NotNull
    public TsDaemonInfo readFrom(@NotNull BufferedReader reader) throws IOException {
        String pidStr = reader.readLine();
        String portStr = reader.readLine();
        String addressStr = reader.readLine();
        String userStr = reader.readLine();

        if (addressStr == null || pidStr == null || portStr == null) {
            throw new IOException(String.format("error parsing address daemon info (%s, %s, %s)", pidStr, portStr, addressStr));
        }
        try {
            pid = Integer.parseInt(pidStr);
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException nfe) {
            throw new IOException(String.format("error parsing pid (%s), and port (%s)", pidStr, portStr));
        }

        // The address line is colon-separated decimal bytes, for example "127:0:0:1", giving four
        // tokens. Any token count other than 4 or 16 is rejected.
        List<String> addressbytes = new ArrayList<>();
        StringTokenizer addressTokens = new StringTokenizer(addressStr, ":");
        while (addressTokens.hasMoreTokens()) {
            String token = addressTokens.nextToken();
            addressbytes.add(token);
        }
        if (addressbytes.size() == 4 || addressbytes.size() == 16) {
            address = new byte[addressbytes.size()];
            for(int i = 0; i < addressbytes.size(); i++) {
                try {
                    // Masking keeps only the low 8 bits, so "300" is stored as 44 and "-1" as 255
                    // rather than being rejected.
                    address[i] = (byte)(Integer.parseInt(addressbytes.get(i)) & 0xff);
                } catch (NumberFormatException nfe) {
                    throw new IOException(String.format("error parsing address (%s)", addressStr));
                }
            }
        } else {
            throw new IOException(String.format("error parsing address (%s)", addressStr));
        }
        userName = userStr;
        return this;
    }

    @NotNull
    public TsDaemonInfo writeTo(@NotNull Writer w) throws IOException {
        if (!isOK()) {
            throw new IOException(String.format("error writing pid (%s), and port (%s)", getPid(), getPort()));
        }
        w.append(Integer.toString(getPid()));
        w.append('\n');
        w.append(Integer.toString(getPort()));
        w.append('\n');
        w.append(addressToString());
        if(userName != null) {
            w.append('\n');
            w.append(userName);
        }
        return this;
    }


    public int getPid() {
        return pid;
    }

    public int getPort() {
        return port;
    }

    public byte[] getAddress() {
        return address;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isOK() {
        return getPort() >= 0 && getPid() >= 0 && (getAddress().length == 4 || getAddress().length == 16);
    }

    public String toString() {
        return "pid=" + Integer.toString(getPid()) + "; port=" + Integer.toString(getPort()) + "; address=" + addressToString() + "; user=" + userName;
    }

    /**
     * Address bytes add in signed form: for 127:0:0:1 they add (127+1)*23 = 2944, while a byte
     * printed as 200 adds -56*23. Equal records give equal hashes because the same fields feed
     * both methods.
     */
    public int hashCode() {
        int hash = getPid() + 17*getPort();
        for(int i = 0; i < getAddress().length; i++) {
            hash += getAddress()[i]*23;
        }
        if(userName != null) {
            hash += 17*userName.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact class, so a subclass instance never equals a TsDaemonInfo.
        if (obj == null || obj.getClass() != TsDaemonInfo.class)
            return false;
        TsDaemonInfo other = (TsDaemonInfo)obj;

        if(other.pid != pid) {
            return false;
        }
        if(other.port != port) {
            return false;
        }

        if(!Arrays.equals(getAddress(), other.getAddress())) {
            return false;
        }

        if(userName != null) {
            if(!userName.equals(other.userName)) {
                return false;
            }
        } else if (other.userName != null) {
            return false;
        }

        return true;
    }

    /**
     * Masks each signed byte back to 0..255, so a stored -56 prints as 200 and the output matches
     * what readFrom accepts.
     */
    private String addressToString() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < getAddress().length; i++) {
            if (i > 0) {
                buffer.append(":");
            }
            buffer.append(Integer.toString(((int)getAddress()[i]) & 0xff));
        }
        return buffer.toString();
    }

}
