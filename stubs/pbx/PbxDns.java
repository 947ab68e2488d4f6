/*
 * Stand-in for the PBX server's DNS (see PbxServer): a UDP responder on loopback that answers the
 * SRV query "_pwproxy._tcp.<any domain>" with the stand-in's host and TLS port. Other names get
 * NXDOMAIN. The app reaches it through dnsjava's system property dns.server=127.0.0.1:<port>.
 */
package pbx;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A daemon thread reads each UDP query into a 4096-byte buffer, parses it with dnsjava and sends
 * the reply from answer() back to the sender. answer() echoes the query's ID, question and RD flag
 * and marks every reply authoritative. It gives FORMERR when there is no question, and an empty
 * NOERROR when a name with the prefix asks for a type other than SRV or ANY.
 */
public class PbxDns {

    public static final String SRV_PREFIX = "_pwproxy._tcp.";

    private final DatagramSocket socket;
    private final String host;
    private final int targetPort;

    /** Listens on 127.0.0.1:port (0 = ephemeral) and answers SRV with host:targetPort. */
    public PbxDns(int port, String host, int targetPort) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.host = host;
        this.targetPort = targetPort;
        Thread t = new Thread(this::serve, "pbx-dns");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] out = answer(new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()))).toWire();
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) PbxServer.log("dns: " + e);
            }
        }
    }

    Message answer(Message query) throws IOException {
        Record q = query.getQuestion();
        Message r = new Message(query.getHeader().getID());
        r.getHeader().setFlag(Flags.QR);
        r.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD)) r.getHeader().setFlag(Flags.RD);
        if (q == null) {
            r.getHeader().setRcode(Rcode.FORMERR);
            return r;
        }
        r.addRecord(q, Section.QUESTION);
        // The prefix is checked on the lowercased name and any domain after it matches, unlike a
        // real zone, which answers only for its own names.
        if (!q.getName().toString().toLowerCase().startsWith(SRV_PREFIX)) {
            r.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (q.getType() == Type.SRV || q.getType() == Type.ANY) {
            r.addRecord(new SRVRecord(q.getName(), DClass.IN, 60, 0, 0, targetPort,
                    Name.fromString(host + ".")), Section.ANSWER);
        }
        PbxServer.log("dns: " + q.getName() + " " + Type.string(q.getType()) + " -> " + Rcode.string(r.getRcode()));
        return r;
    }
}
