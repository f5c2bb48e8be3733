import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class PeerToPeer extends JFrame{
  private JTextArea utskrift;
  private JLabel status;
  private String hostname = "", hostadress = "", hostcomment = "";
  private InetAddress adress = null;
  private int portnr = 2000;
  private MulticastSocket ms;
  private Sender sender;
  private Receiver receiver;
  private InterFaceHandler interfh;

  /**
   * Arguments give the announced name and an optional comment; with none the program exits with
   * status 9, and a single argument gets the comment "anonymt".
   */
  public PeerToPeer(String[] args){
    	if(args.length == 0)
    		System.exit(9);
    	else if(args.length == 1){
    		hostname = args[0];
    		hostcomment = "anonymt";
    	}
    	else if(args.length > 1){
    		hostname = args[0];
    		hostcomment = args[1];
    	}

    	// fönstret med stängknapp
    	addWindowListener(new Exit(this));

    	// fönstrets innehåll
   		// text-area inklusive statusrad
    	utskrift = new JTextArea();
    	getContentPane().add(utskrift, "Center");
    	utskrift.setEditable(false);

      status = new JLabel();
      JPanel south = new JPanel();
      south.add(status);
      getContentPane().add(south, "South");

      // fönstrets storlek innan show()
      setSize(400, 400);
      show();

      // starta kommunikationstrådarna
    	connect();
  }
  /**
   * Order matters: hostadress and adress are filled in before Sender is created, because its
   * constructor copies them into the packet and starts sending at once. Any IOException while
   * opening or joining ends the program through ShutDown with status 7.
   */
  private synchronized void connect(){
  	// gå med i multicastgruppen och starta trådarna
    	try{
        ms = new MulticastSocket(portnr);
        hostadress = (InetAddress.getLocalHost()).getHostAddress();
        adress = InetAddress.getByName("234.235.236.237");
        setTitle("ansluten till: " + adress.getHostAddress());
        ms.joinGroup(adress);
        sender = new Sender(this);
        receiver = new Receiver(this);
        // Receiver must exist before InterFaceHandler starts, since that thread reads
        // owner.receiver rather than its constructor argument.
        interfh = new InterFaceHandler(this, receiver);
    	}
    	// inget kontakt med multicastnätet?
        catch (IOException x){
          ShutDown();
    	}

    // status-raden
    setStatus("broadcastar meddelandet var 5 sek");
  }
  private void setStatus(String text){
    status.setText(text);
  }
  /**
   * Clearing the online flags only lets each loop stop at its next check; System.exit ends the
   * process right away regardless.
   */
  private void ShutDown(){
    // trådarna kan saknas om anslutningen misslyckades
    if(receiver != null)
      receiver.setOffline();
    if(sender != null)
      sender.setOffline();
    if(interfh != null)
      interfh.setOffline();
    System.exit(7);
  }
  static class Sender extends Thread{
    	// denna klass sköter utskicket av meddelanden
    private final PeerToPeer owner;
    private DatagramPacket output;
    private boolean online;

    	public Sender(PeerToPeer outer){
    			owner = outer;
          online = true;
          // The labels From:, Host: and Comment: appear in this order, which is exactly what
          // isWellFormed checks and Meddela splits on at the receiving end.
          byte[] data = (" From: " + outer.hostname + " Host: " + outer.hostadress + " Comment: " + outer.hostcomment).getBytes();
          output = new DatagramPacket(data, data.length, outer.adress, outer.portnr);
          start();
    	}
    	public synchronized void run(){
        try{
          while(online){
            // Each pass waits one second and resends the same packet, so every listener hears
            // identical bytes from this peer again and again.
            sleep(1000);
            owner.ms.send(output);
          }
        }
        // informera konsolen om eventuella fel och avsluta
        catch (IOException x){System.err.println(x);}
        catch (InterruptedException e){System.err.println(e);}
      }
    public void setOffline(){
      online = false;
      System.out.println("testss");
    }
  }

  static class Receiver extends Thread{
    private final PeerToPeer owner;
    private boolean online;
    private HashSet saml;
    // The display thread copies messages at any time, so it only ever holds a whole round.
    private volatile HashSet messages = new HashSet();

      public Receiver(PeerToPeer outer){
        owner = outer;
        online = true;
        start();
      }
      public synchronized void run(){
        try{
          // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short.
          byte[] buf = new byte[65507];
          DatagramPacket in;
          try{
            while(online){
              sleep(1000);
              boolean isnew = true;
              // Because every sender repeats identical text, HashSet.add returning false marks the
              // first repeat; by then the round holds each distinct message heard, and the whole
              // set is published at once.
              saml = new HashSet();
              // läs tills ett redan mottaget meddelande dyker upp igen
              while(isnew){
                in = new DatagramPacket(buf, buf.length, owner.adress, owner.portnr);
                owner.ms.receive(in);
                String message = new String(in.getData(), 0, in.getLength());
                isnew = saml.add(message);
              }
              messages = saml;
            }
          }
          catch (InterruptedException e){System.err.println(e);}
        }
        // informera konsolen om eventuella inläsningsfel och avsluta
        catch (IOException x){System.err.println(x);}
      }
    public void setOffline(){
      online = false;
      System.out.println("testing");
      messages.clear();
    }
    /**
     * Copies the current set into a list, so the caller iterates a snapshot even while run swaps
     * in a new round.
     */
    public ArrayList getMessages(){
      return new ArrayList(messages);
    }
  }

  static class InterFaceHandler extends Thread{
    private boolean online;
    private final PeerToPeer owner;
    private ArrayList samling, skickade;

    public InterFaceHandler(PeerToPeer outer, Receiver receiver){
      owner = outer;
      online = true;
      start();
    }
    public synchronized void run(){
      while(online){
        try{
          sleep(5000);
        }
        catch(InterruptedException e){System.err.println(e);}
        // Every five seconds the latest round is filtered, parsed and written over the whole text
        // area, so a peer that stops sending drops out once a round no longer contains it.
        samling = owner.receiver.getMessages();
        skickade = new ArrayList();
        for(int i = 0; i < samling.size(); i++){
          String mottaget = (String)samling.get(i);
          if(isWellFormed(mottaget))
            skickade.add(owner.new Meddela(mottaget));
        }
        String message = "";
        for(int i = 0; i < skickade.size(); i++){
          Meddela m = (Meddela)skickade.get(i);
          message +=  m.name + " --- " + m.host + " --- "+ m.comment +"\n";
        }
        owner.utskrift.setText("");
        owner.utskrift.append(message);
      }
    }
    public void setOffline(){
      online = false;
      System.out.println("hej du glade ta en spade!");
    }
    /**
     * Requires the labels in order, each at least five characters after the previous one, which
     * keeps Meddela's substring bounds valid; " From: a Host: b Comment: c" gives f=1, h=9, c=17
     * and passes.
     */
    private static boolean isWellFormed(String meddelande){
      int f = meddelande.indexOf("From:");
      int h = meddelande.indexOf("Host:");
      int c = meddelande.indexOf("Comment:");
      return f >= 0 && h >= f + 5 && c >= h + 5;
    }
  }
  class Meddela{
    private String name = "", host = "", comment = "";
    private int findex, hindex, cindex;

    /**
     * For the example above, substring(6,9) trims to "a", substring(14,17) to "b", and the text
     * from index 25 to "c"; out-of-order labels would make substring throw.
     */
    public Meddela(String meddelande){
      findex = meddelande.indexOf("From:");
      hindex = meddelande.indexOf("Host:");
      cindex = meddelande.indexOf("Comment:");

      name = meddelande.substring(findex+5, hindex).trim();
      host = meddelande.substring(hindex+5, cindex).trim();
      comment = meddelande.substring(cindex+8, meddelande.length()).trim();
    }

  }

  /**
   * Closing the window goes through ShutDown, so the threads are told to stop before the process
   * exits with status 7.
   */
  static class Exit extends WindowAdapter{
    private final PeerToPeer owner;

    Exit(PeerToPeer outer){
      owner = outer;
    }
    public void windowClosing(WindowEvent e){owner.ShutDown();}//the window is closing in here
  }
    // själva programstarten
    public static void main(String[] args){
    	new PeerToPeer(args);
    }
}
