/*
 * Tests a multicast chat peer end to end: two peers run in this JVM while a test socket, joined to
 * the same group and port, overhears their broadcasts and sends texts of its own. All tests share
 * the peers and the socket set up once in startPeers, so each test polls the displayed list
 * through await and list rather than assuming a state. exitStatuses runs peers in child JVMs and
 * checks their exit codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs real peers in the group; the README runs it inside stubs/lan under Xvfb. */
public class PeerToPeerTest {
  private static final int PORT = 2000;
  private static final String JAVA = System.getProperty("java.home") + "/bin/java";
  private static InetAddress group;
  private static String host, anna, bertil;
  private static PeerToPeer annaPeer, bertilPeer;
  private static MulticastSocket socket;

  @BeforeClass
  public static void startPeers() throws Exception {
    group = InetAddress.getByName("234.235.236.237");
    host = InetAddress.getLocalHost().getHostAddress();
    // Expected list lines are name, host address and comment joined by " --- "; bertil is started
    // without a comment yet is expected with "anonymt".
    anna = "anna --- " + host + " --- hej alla";
    bertil = "bertil --- " + host + " --- anonymt";
    socket = new MulticastSocket(PORT);
    socket.joinGroup(group);
    // A receive that hears nothing for five seconds throws, so the test fails instead of blocking.
    socket.setSoTimeout(5000);
    annaPeer = new PeerToPeer(new String[] {"anna", "hej alla"});
    bertilPeer = new PeerToPeer(new String[] {"bertil"});
  }

  @Test
  public void peersFindEachOther() throws Exception {
    for (PeerToPeer peer : Arrays.asList(annaPeer, bertilPeer)) {
      // containsAll lets extra lines pass, unlike the exact equality used in
      // listKeepsWellFormedTextsOfPeersStillSending.
      await("both peers listed", () -> list(peer).containsAll(Set.of(anna, bertil)));
      assertEquals("ansluten till: 234.235.236.237", peer.getTitle());
      // The status label is found by position: child 1 of the content pane, then its child 0, so
      // reordering components breaks these casts.
      JPanel south = (JPanel) peer.getContentPane().getComponent(1);
      assertEquals("broadcastar meddelandet var 5 sek", ((JLabel) south.getComponent(0)).getText());
    }
    // The wire format differs from the listed one and starts with a space.
    String announced = " From: anna Host: " + host + " Comment: hej alla";
    String heard;
    long end = System.currentTimeMillis() + 20000;
    // bertil's packets arrive on the same socket, so packets are read until anna's exact text
    // appears or twenty seconds pass.
    do {
      // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short.
      DatagramPacket in = new DatagramPacket(new byte[65507], 65507);
      socket.receive(in);
      heard = new String(in.getData(), 0, in.getLength());
    } while (!heard.equals(announced) && System.currentTimeMillis() < end);
    assertEquals(announced, heard);
  }

  @Test
  public void listKeepsWellFormedTextsOfPeersStillSending() throws Exception {
    String cecilia = "cecilia --- 10.0.0.7 --- i matsalen";
    ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    sender.scheduleAtFixedRate(() -> {
      // One well-formed text, one with no fields and one with its fields out of order.
      for (String text : List.of(" From: cecilia Host: 10.0.0.7 Comment: i matsalen", "hej hej",
          " Host: x From: y Comment: z")) {
        try {
          byte[] data = text.getBytes();
          socket.send(new DatagramPacket(data, data.length, group, PORT));
        } catch (Exception e) {
          // An exception here only cancels later runs of the task, so it shows up as cecilia never
          // being listed.
          throw new AssertionError(e);
        }
      }
    }, 0, 1, TimeUnit.SECONDS);
    try {
      // A round of the receiver may miss a peer now and then, so the list is polled for all three.
      await("cecilia listed, the malformed texts not", () -> list(annaPeer).equals(Set.of(anna, bertil, cecilia)));
    } finally {
      // Once sending stops, the final await requires cecilia to leave the list.
      sender.shutdownNow();
    }
    await("cecilia gone, anna and bertil kept", () -> list(annaPeer).equals(Set.of(anna, bertil)));
  }

  @Test
  public void listIsMadeFromWholeRoundsOnly() throws Exception {
    await("both peers listed", () -> list(annaPeer).containsAll(Set.of(anna, bertil)));
    // The private receiver field is read by reflection, so getMessages can be called directly.
    Field field = PeerToPeer.class.getDeclaredField("receiver");
    field.setAccessible(true);
    PeerToPeer.Receiver receiver = (PeerToPeer.Receiver) field.get(annaPeer);
    List<String> texts = List.of(" From: anna Host: " + host + " Comment: hej alla",
        " From: bertil Host: " + host + " Comment: anonymt");
    // The display thread takes this copy at any moment, also while the receiver reads a round.
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      List<?> copy = receiver.getMessages();
      assertTrue(copy.toString(), copy.containsAll(texts));
    }
  }

  @Test
  public void exitStatuses() throws Exception {
    // With no arguments the peer exits with status 9.
    assertEquals(9, run(JAVA, "-cp", "target/classes", "PeerToPeer").exitValue());

    // The child JVM also needs target/test-classes to load the nested Close class.
    Process closed = run(JAVA, "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
        "PeerToPeerTest$Close");
    assertEquals(7, closed.exitValue());
    List<String> printed = Arrays.asList(new String(closed.getInputStream().readAllBytes()).split("\n"));
    assertTrue(printed.toString(), printed.containsAll(List.of("testing", "testss", "hej du glade ta en spade!")));

    // A new network namespace has only a loopback that is down, so the group can't be joined.
    assertEquals(7, run("unshare", "-n", JAVA, "-cp", "target/classes", "PeerToPeer", "anna").exitValue());
  }

  /** Started by exitStatuses in a child JVM: a peer whose close box is clicked. */
  public static class Close {
    public static void main(String[] args) {
      // The event is posted to the system event queue, so the window handles it on the event
      // dispatch thread as it would a real click.
      PeerToPeer peer = new PeerToPeer(new String[] {"dora"});
      Toolkit.getDefaultToolkit().getSystemEventQueue()
          .postEvent(new WindowEvent(peer, WindowEvent.WINDOW_CLOSING));
    }
  }

  private static Process run(String... command) throws Exception {
    // Standard error is merged into standard output, so exitStatuses reads both through
    // getInputStream.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    boolean ended = p.waitFor(30, TimeUnit.SECONDS);
    if (!ended)
      p.destroyForcibly();
    assertTrue(String.join(" ", command), ended);
    return p;
  }

  private static Set<String> list(PeerToPeer peer) {
    String text = ((JTextArea) peer.getContentPane().getComponent(0)).getText();
    return new HashSet<>(Arrays.asList(text.split("\n")));
  }

  private static void await(String what, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    // The deadline is checked only while the condition is false, so a condition that already holds
    // returns at once.
    while (!done.getAsBoolean()) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }
}
