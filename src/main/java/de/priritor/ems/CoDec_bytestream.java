/*
 * Turns Frame objects into bytes and reassembles Frames from a byte stream, in one of two wire
 * formats fixed at construction. The legacy format marks each frame with 0xff and a kind byte
 * (0xff long, 0xfe short, 0xfd very short, 0xfc ack, 0xfb retransmit), and it can pass every byte
 * through the TX or RX Disguiser. The new style writes a type and length header and, once a key is
 * set, wraps the frame in AES-CBC with a truncated HmacSHA256 tag. Decoding keeps state across
 * calls: incoming bytes pile up in decoderbuffer, the frame being built sits in cleartext, and
 * db_pos, db_length, ct_pos and size track progress, so each call returns at most one frame, or
 * null when it needs more input. The Server_ and Client_ entry points take the same path and share
 * the instance lock.
 */
package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CoDec_bytestream implements CoDec {
  /**
   * Starting size of decoderbuffer and fixed size of cleartext, so no decoded frame can exceed
   * 9000 bytes; in legacy mode decoderbuffer may grow past this size.
   */
  public static final int BUFFERSIZE = 9000;

  /**
   * Set when decoding gives up on the input or the TX disguiser throws; badState() reports it once
   * and clears it, and clearRX or reading a legacy header byte clears it too.
   */
  volatile boolean badState;
  volatile String lastDump;

  /**
   * Hex dumps of input rejected after more than 100 garbage bytes, kept until getGarbage drains
   * them; guarded by its own lock rather than the instance lock.
   */
  final StringBuilder garbageBuffer = new StringBuilder();

  final String ALG = "AES/CBC/PKCS5Padding";
  final String HMAC = "HmacSHA256";

  final SecureRandom sr = new SecureRandom();

  /**
   * Keys and ciphers for the new style, one pair per direction; a null key spec means that
   * direction is unencrypted, and each cipher is created once and re-initialised per frame.
   */
  SecretKeySpec encryptionKeySpec = null;
  SecretKeySpec decryptionKeySpec = null;
  Cipher cipher_e = null;
  Cipher cipher_d = null;

  /**
   * Legacy decoding reads from db_pos up to db_length; new-style decoding always starts at index 0
   * and shifts consumed bytes out.
   */
  byte[] decoderbuffer = new byte[BUFFERSIZE];
  byte[] cleartext = new byte[BUFFERSIZE];

  Disguiser rxd,txd;

  /**
   * ct_pos counts bytes of the current frame held in cleartext; size is its full length, or 0
   * while not yet known.
   */
  int size, ct_pos;
  int db_pos, db_length;

  final boolean newStyle;

  /**
   * With newStyle true, every encode and decode goes to the newStyle_ methods and the disguisers
   * are not used.
   */
  public CoDec_bytestream(Disguiser rxd, Disguiser txd, boolean newStyle) {
    this.rxd = rxd; this.txd = txd;
    size = 0; ct_pos = 0;
    db_pos = 0; db_length = 0;
    this.newStyle = newStyle;
  }

  public CoDec_bytestream() {
    this(null, null, false);
  }

  public CoDec_bytestream(Disguiser rxd, Disguiser txd) {
    this(rxd, txd, false);
  }

  @Override
  public synchronized void setTXDisguiser(Disguiser txd) {
    this.txd = txd;
  }

  @Override
  public synchronized Disguiser getTXDisguiser() {
    return this.txd;
  }

  @Override
  public synchronized void setRXDisguiser(Disguiser rxd) {
    this.rxd = rxd;
  }

  @Override
  public synchronized Disguiser getRXDisguiser() {
    return this.rxd;
  }

  /**
   * Drops a partly assembled frame but keeps undecoded bytes in decoderbuffer, so the next decode
   * scans them for a new 0xff marker.
   */
  @Override
  public synchronized void clearRX() {
    // note: not clearing TX disguiser
    ct_pos = 0;
    size = 0;
    badState = false;
  }

  /**
   * Reads and clears the flag, so one failure is reported to one caller only; this runs outside
   * the instance lock.
   */
  @Override
  public boolean badState() {
    boolean res = badState;
    if(res)
      badState = false;
    return res;
  }

  /**
   * Returns the collected dumps and empties the buffer; gives an empty string when nothing was
   * collected.
   */
  public String getGarbage() {
    if(this.garbageBuffer == null)
      return null;
    synchronized(garbageBuffer) {
      String s = garbageBuffer.toString();
      garbageBuffer.setLength(0);
      return s;
    }
  }

  @Override
  public void clearTX() {
  }

  /**
   * Three bytes: marker 0xff, kind 0xfd and the frame type; no stream id, sequence number or data
   * is carried.
   */
  private int _Server_encode_veryshort(byte[] buffer, Frame frame) {
    buffer[0] = (byte)0xff;
    buffer[1] = (byte)0xfd;
    buffer[2] = (byte)(frame.getType() & 0xff);
    return 3;
  }
  /**
   * Marker, kind 0xfe, a two-byte total length that counts this 5-byte header, then type and data;
   * 20 data bytes give a length of 25.
   */
  private int _Server_encode_short(byte[] buffer, Frame frame) {
    int data_length = frame.getDataLength();
    int frame_size = (data_length>0) ? data_length+5 : 5;
    buffer[0] = (byte)0xff;
    buffer[1] = (byte)0xfe;
    Misc.shortToBytes((short)frame_size,buffer,2);
    buffer[4] = (byte)(frame.getType() & 0xff);
    if(data_length > 0)
        System.arraycopy(frame.getDataBuffer(),0,buffer,5,data_length);
    return frame_size;
  }
  /**
   * Like the short form, with stream id at 4 and sequence number at 8, so the header is 13 bytes;
   * 100 data bytes give a total of 113.
   */
  private int _Server_encode_long(byte[] buffer, Frame frame) {
    int data_length = frame.getDataLength();
    int frame_size = (data_length>0) ? data_length+13 : 13;
    buffer[0] = (byte)0xff;
    buffer[1] = (byte)0xff;
    Misc.shortToBytes((short)frame_size,buffer,2);
    Misc.intToBytes(frame.getStreamId(),buffer,4);
    Misc.intToBytes(frame.getSeqNo(),buffer,8);
    buffer[12] = (byte)(frame.getType() & 0xff);
    if(data_length > 0)
        System.arraycopy(frame.getDataBuffer(),0,buffer,13,data_length);
    return frame_size;
  }
  /**
   * Ten bytes: marker, kind 0xfc, stream id and sequence number, which the decoder rebuilds as
   * type 3; the retransmit form below is the same with kind 0xfb and type 29.
   */
  private int _Server_encode_ack(byte[] buffer, Frame frame) {
    buffer[0] = (byte)0xff;
    buffer[1] = (byte)0xfc;
    Misc.intToBytes(frame.getStreamId(),buffer,2);
    Misc.intToBytes(frame.getSeqNo(),buffer,6);
    return 10;
  }

  private int _Server_encode_retransmit(byte[] buffer, Frame frame) {
    buffer[0] = (byte)0xff;
    buffer[1] = (byte)0xfb;
    Misc.intToBytes(frame.getStreamId(),buffer,2);
    Misc.intToBytes(frame.getSeqNo(),buffer,6);
    return 10;
  }

  /**
   * Picks the layout: with no stream id and no sequence number, the very short or short form; an
   * empty type 3 or type 29 frame becomes an ack or retransmit; everything else is long. The
   * encoded frame is then disguised in place, and if the disguiser throws IllegalStateException, 0
   * is returned and badState is set. buffer must hold up to 13 bytes plus the data length.
   */
  @Override
  public synchronized int Server_encode(byte[] buffer, Frame frame) {
    if(newStyle)
      return newStyle_encode(buffer,frame);

    int stream_id  = frame.getStreamId();
    int seq_no     = frame.getSeqNo();
    int frame_type = frame.getType();
    int data_length = frame.getDataLength();
    int frame_size = 0;
    if(stream_id == 0 && seq_no == 0)
      if(data_length <= 0)
        frame_size = _Server_encode_veryshort(buffer,frame);
      else
        frame_size = _Server_encode_short(buffer,frame);
    else if(data_length <= 0 && frame_type == 3) // ack
      frame_size = _Server_encode_ack(buffer,frame);
    else if(data_length <= 0 && frame_type == 29) // retransmit
      frame_size = _Server_encode_retransmit(buffer,frame);
    else
      frame_size = _Server_encode_long(buffer,frame);

    if(frame_size>0 && this.txd != null) {
      try {
        this.txd.encrypt(buffer,0,frame_size);
      }
      catch(java.lang.IllegalStateException e) {
        badState = true;
        return 0;
      }
    }
    return frame_size;
  }

  @Override
  public Frame Client_decode(byte[] buffer) {
    return Client_decode(buffer,(buffer!=null?buffer.length:0));
  }

  /**
   * Appends nbytes, then runs a byte-driven state machine: find 0xff, check the kind byte, collect
   * four header bytes to learn the length of short and long forms, then copy the body in bulk.
   * Each consumed byte goes through the RX disguiser exactly once, and the decoded bytes stay in
   * cleartext across calls.
   */
  @Override
  public synchronized Frame Client_decode(byte[] buffer, int nbytes) {
    if(newStyle)
      return newStyle_decode(buffer,nbytes);

    Frame frame = null;
    if(buffer != null && nbytes != 0) {
      // If the unread data plus the new input does not fit, the buffer grows to exactly the needed
      // size; once it is 64 KiB or larger, all buffered input and the partial frame are dropped
      // instead, and the new bytes are not kept.
      if(decoderbuffer.length - db_length < nbytes) {
        if(decoderbuffer.length >= 65536) {
          Log.getLog().debug("flushing decoder buffer, size is " + decoderbuffer.length);
          db_length = db_pos = 0;
          ct_pos = size = 0;
          return null;
        }
        byte[] dbx = new byte[db_length + nbytes];
        System.arraycopy(decoderbuffer,0,dbx,0,db_length);
        decoderbuffer = dbx;
      }
      System.arraycopy(buffer,0,decoderbuffer,db_length,nbytes);
      db_length += nbytes;
    }

    int mess_size = 0;
    if(db_length >= 3) {
      // Caps loop passes at 1000 per call, so input that makes no progress ends in badState; a
      // declared length of 0, for example, would otherwise keep re-reading the header.
      int protection_count = 1000;
      int garbage_cnt = 0;
      while(db_pos < db_length && (size == 0 || ct_pos < size)) {
        if(ct_pos == 0) { // first byte of encapsulation frame must be 0xff
          byte b = decoderbuffer[db_pos++];
          if(this.rxd != null)
            b = rxd.decrypt(b);
          // Each non-marker byte is dropped; once more than 100 have been dropped in one call,
          // decoding stops with badState and the unread rest stays buffered.
          if(b == (byte)0xff)
            cleartext[ct_pos++] = b;
          else {
            if(garbage_cnt==0)
              Log.getLog().debug("skipping bad frame start character");
            if(++garbage_cnt > 100) {
              badState = true;
              return null;
            }
          }
        }
        else if(ct_pos == 1) { // second byte codes the type of encapsulation
          // Bad kind bytes and oversized lengths also raise garbage_cnt; a count above 100 saves
          // the whole buffer as hex for getGarbage and stops with badState.
          if(garbage_cnt > 0) {
            Log.getLog().debug("NOTE! " + garbage_cnt + " bytes of garbage skipped: "
                + Misc.hex(decoderbuffer, (db_length > 64 ? 64 : db_length)));
            if(garbage_cnt > 100) {
              synchronized(garbageBuffer) {
                if(garbageBuffer.length() > (1024*128))
                  garbageBuffer.setLength(0);
                garbageBuffer.append(Misc.hex(decoderbuffer, db_length));
              }
              badState = true;
              return null;
            }
            garbage_cnt = 0;
          }
          byte b = decoderbuffer[db_pos++];
          if(this.rxd != null)
            b = rxd.decrypt(b);
          // Kinds 0xfb to 0xff are valid; any lower byte is already consumed, so the search for
          // 0xff resumes at the next byte.
          if((b & 0xff) < 0xfb) {
            ct_pos = 0;
            size = 0;
            ++garbage_cnt;
            Log.getLog().debug("bad frame encapsulation type code");
            continue;
          }
          else {
          	// Very short, ack and retransmit have fixed lengths 3, 10 and 10; for 0xfe and 0xff,
          	// size stays 0 until the header length is read.
          	cleartext[ct_pos++] = b;
          	if(b == (byte)0xfd)
          	  size = 3;
          	else if(b == (byte)0xfc)
          	  size = 10;
          	else if(b == (byte)0xfb)
          	  size = 10;
          }
        }
        else {  // move data from decoder buffer to cleartext
          // Copies as much of the body as is buffered, never past size, through the RX disguiser;
          // the rest arrives in later calls.
          if(size > 0) {
            int cnt = Math.min(db_length - db_pos,size - ct_pos);
            if(cnt <= 0 || cnt > cleartext.length - ct_pos) {
            	ct_pos = 0; size = 0;
              Log.getLog().debug("overly long frame cnt=" + cnt);
              break;
            }
            else {
              if(this.rxd != null) rxd.decrypt(decoderbuffer,db_pos,cnt,cleartext,ct_pos);
              else System.arraycopy(decoderbuffer,db_pos,cleartext,ct_pos,cnt);
              db_pos += cnt;
              ct_pos += cnt;
            }
          }
          else {
            if(ct_pos < 4) { // transfer first 4 bytes
              byte b = decoderbuffer[db_pos++];
              if(this.rxd != null)
                b = rxd.decrypt(b);
              cleartext[ct_pos++] = b;
            }
            else {  // frame size is known once the first four bytes are complete
              // The length counts the whole frame, header included, so a short frame with 20 data
              // bytes reads 25; this step consumes no byte.
              size = Misc.bytesToShort(cleartext,2) & 0xffff;
            }
            badState = false;
          }
        }

        // A declared length above the 9000-byte cleartext drops the frame without rewinding the
        // bytes already consumed, and scanning then resumes at 0xff.
        if(size <= cleartext.length && ct_pos < cleartext.length) {
        	if(--protection_count < 0) {
        	  Log.getLog().debug("CoDec_bytestream protection violation, decoderbuffer dump follows");
            Misc.hexdump("decoderbuffer",decoderbuffer,db_pos);
            badState = true;
        	  return null;
        	}
        }
        else {
        	ct_pos = 0; size = 0;
          ++garbage_cnt; Log.getLog().debug("variable length frame is oversized");
        }
      }
    }

    // Once ct_pos reaches size, unread bytes move to the front so the next call starts at index 0.
    if(ct_pos >= size && size != 0) { // message assembled
      // bring up remaining data to the bottom of the buffer
      if(db_pos < db_length) {
        System.arraycopy(decoderbuffer,db_pos,decoderbuffer,0,db_length - db_pos);
        db_length -= db_pos; db_pos = 0;
      }
      else
        db_pos = db_length = 0;

      // decide frame output message size
      switch(cleartext[1]) {
        case (byte)0xff: mess_size = size - 13; break;
        case (byte)0xfe: mess_size = size - 5; break;
        case (byte)0xfd: mess_size = 0; break;
        case (byte)0xfc: mess_size = 0; break;
        case (byte)0xfb: mess_size = 0; break;
        default:         mess_size = 0;
      }

      // produce frames
      if(mess_size < 0) {
    	  // fail down
      }
      else if(cleartext[1] == (byte)0xfb) { // retransmit request frame
    	  // Stream id and sequence number are read back from the offsets where the encoder wrote
    	  // them.
    	  frame = Frame.getInstance(29,Misc.bytesToInt(cleartext,2),Misc.bytesToInt(cleartext,6));
      }
      else if(cleartext[1] == (byte)0xfc) { // acknowledgement
        frame = Frame.getInstance(3,Misc.bytesToInt(cleartext,2),Misc.bytesToInt(cleartext,6));
      }
      else if(cleartext[1] == (byte)0xfd) {
        frame = Frame.getInstance(cleartext[2]&0xff);
      }
      else if(cleartext[1] == (byte)0xfe && mess_size <= 65535) {
        frame = Frame.getInstance(cleartext[4]&0xff,Arrays.copyOfRange(cleartext,5,size));
        byte[] buf = frame.getDataBuffer();
        if(mess_size > 0 && mess_size > buf.length) {
          frame = null;  // too long
        }
      }
      else if(cleartext[1] == (byte)0xff) {
        // Long form: type at 12, stream id at 4, sequence number at 8, data from 13 up to size.
        if(mess_size >=0)
          frame = Frame.getInstance(cleartext[12],Misc.bytesToInt(cleartext,4),Misc.bytesToInt(cleartext,8),
                                    Arrays.copyOfRange(cleartext,13,size));
      } else {  // should never arrive here
        mess_size = 0;
      }

      // Without this reset, ct_pos >= size would still hold, and every later call would report
      // this frame as assembled again.
      size = 0; ct_pos = 0;
      return frame;
    }
    return null;
  }

  // Encodes the frame into buffer, disguising it if a TX disguiser is set.
  // The encoded size will be returned.
  @Override
  public int Client_encode(byte[] buffer, Frame frame) {
    return Server_encode(buffer,frame);
  }

  @Override
  public Frame Server_decode(byte[] buffer) {
    return Client_decode(buffer);
  }

  @Override
  public Frame Server_decode(byte[] buffer, int nbytes) {
    return Client_decode(buffer,nbytes);
  }

  /**
   * A non-null key enables encryption of outgoing new-style frames and keeps any cipher already
   * created; null turns encryption off. A key length unsuited to AES shows up only as encode
   * returning 0.
   */
  public synchronized void newStyle_setEncryptionKey(byte[] key) {
    if(key != null) {
      encryptionKeySpec = new SecretKeySpec(key,"AES");
      if(cipher_e == null) {
        try {
          this.cipher_e = Cipher.getInstance(ALG);
        }
        catch(NoSuchAlgorithmException e) {
          Log.getLog().debug("No such algorithm: " + ALG);
        }
        catch(NoSuchPaddingException e) {
          Log.getLog().debug("No such padding: " + ALG);
        }
      }
    }
    else {
      encryptionKeySpec = null;
      cipher_e = null;
    }
  }

  /**
   * The same for incoming frames; with a null key, newStyle_decode expects the unencrypted layout.
   */
  public synchronized void newStyle_setDecryptionKey(byte[] key) {
    if(key != null) {
      decryptionKeySpec = new SecretKeySpec(key,"AES");
      if(cipher_d == null) {
        try {
          this.cipher_d = Cipher.getInstance(ALG);
        }
        catch(NoSuchAlgorithmException e) {
          Log.getLog().debug("No such algorithm: " + ALG);
        }
        catch(NoSuchPaddingException e) {
          Log.getLog().debug("No such padding: " + ALG);
        }
      }
    }
    else {
      decryptionKeySpec = null;
      cipher_d = null;
    }
  }

  /**
   * Draws 16 random bytes and redraws until at least one is nonzero, so an all-zero IV is never
   * used.
   */
  byte[] genIV() {
    byte[] iv = new byte[16];
    while(true) {
      sr.nextBytes(iv);
      int k;
      for(k=0;k<16;++k)
        if(iv[k] != 0)
          break;
      if(k<16)
        break;
    }
    return iv;
  }

  /**
   * Reached through the locked Server_encode. Type 0 is sent as a single zero byte. Otherwise the
   * header is type, a zero byte, the 16-bit data length high byte first, and for stream-related
   * types the stream id and sequence number; unkeyed, this goes straight into buffer, so type 3
   * with 10 data bytes gives 22.
   */
  public int newStyle_encode(byte[] buffer, Frame frame) {
    int  type = frame.getType();
    if(type == 0) {
      buffer[0] = 0;
      return 1;
    }
    boolean  s    = isStreamRelated(type);
    int      l    = frame.getDataLength();
    // When keyed, the plaintext is built in a separate array, because buffer receives the
    // ciphertext at offset 32.
    byte[]   buf  = encryptionKeySpec != null ? new byte[(s?8:0)+4+l] : buffer;

    buf[0] = (byte)type;
    buf[1] = 0;
    buf[2] = (byte)((l >> 8) & 0xff);
    buf[3] = (byte)(l & 0xff);
    int off = 4;
    if(s) {
      Misc.intToBytes(frame.getStreamId(),buf,off);
      Misc.intToBytes(frame.getSeqNo(),buf,off+4);
      off += 8;
    }
    if(l > 0)
      System.arraycopy(frame.getDataBuffer(),0,buf,off,l);
    if(encryptionKeySpec == null)
      return (s?12:4)+l;

    // Keyed layout: bytes 0-1 hold the ciphertext length, 2-15 the first 14 HMAC bytes, 16-31 the
    // IV, then the ciphertext. PKCS5 pads to whole 16-byte blocks, so a 22-byte plaintext becomes
    // 32 bytes and 64 are sent. Any cipher or MAC failure returns 0.
    byte[] iv = genIV();
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try {
      cipher_e.init(Cipher.ENCRYPT_MODE,encryptionKeySpec,ivSpec);
    }
    catch(InvalidKeyException e) {
      Log.getLog().debug("Invalid key exception");
      return 0;
    }
    catch(InvalidAlgorithmParameterException e) {
      Log.getLog().debug("Invalid algorithm parameter exception");
      return 0;
    }

    int outl = 0;
    try {
      outl = cipher_e.doFinal(buf,0,(s?8:0)+4+l,buffer,32);
    }
    catch(ShortBufferException e) {
      Log.getLog().debug("Short buffer exception");
      return 0;
    }
    catch(IllegalBlockSizeException e) {
      Log.getLog().debug("Illegal block size exception");
      return 0;
    }
    catch(BadPaddingException e) {
      Log.getLog().debug("Bad padding excpetione");
      return 0;
    }
    System.arraycopy(iv,0,buffer,16,16);

    // store padded encrypted length
    buffer[0] = (byte)((outl >> 8) & 0xff);
    buffer[1] = (byte)(outl & 0xff);

    // The HMAC reuses the encryption key and covers only the ciphertext, not the length or the IV.
    Mac mac;
    try {
      mac = Mac.getInstance(HMAC);
      mac.init(encryptionKeySpec);
    }
    catch(NoSuchAlgorithmException e) {
      Log.getLog().debug("No such algorithm exception: " + HMAC);
      return 0;
    }
    catch(InvalidKeyException e) {
      Log.getLog().debug("Invalid key exception, unsuitable for HMAC");
      return 0;
    }
    mac.update(buffer,32,outl);
    byte[] hmac = mac.doFinal();
    System.arraycopy(hmac,0,buffer,2,14);
    return outl+32;
  }

  /**
   * Appends input to the fixed-size decoderbuffer and returns at most one frame, leaving later
   * frames for the next call; input that does not fit is discarded. No disguiser or badState is
   * involved.
   */
  public Frame newStyle_decode(byte[] buffer, int nbytes) {
    if(nbytes > 0) {
      if(nbytes > decoderbuffer.length - db_length){
        Log.getLog().debug("decoderbuffer overrun");
        return null;
      }
      System.arraycopy(buffer,0,decoderbuffer,db_length,nbytes);
      db_length += nbytes;
    }

    if(db_length <= 0)
      return null;

    // nullbyte unencrypted so no length; keyed, a frame under 256 bytes starts with 0 as well,
    // and its second byte, the low byte of the padded length, is then a multiple of 16 above 0
    if(decoderbuffer[0] == 0 && (decryptionKeySpec == null || db_length < 2 || decoderbuffer[1] == 0 || (decoderbuffer[1] & 0x0f) != 0)) {
      System.arraycopy(decoderbuffer,1,decoderbuffer,0,--db_length);
      return Frame.getInstance(0);
    }

    if(decryptionKeySpec == null) {
      // Unkeyed, the length field holds only the data length, so the 12- or 4-byte header is
      // added; type 3 with length 10 waits for 22 buffered bytes.
      int fl = Misc.bytesToShort(decoderbuffer,2) & 0xffff;
      fl += isStreamRelated(decoderbuffer[0]) ? 12 : 4;
      size = fl;
      if(size > cleartext.length) {
        Log.getLog().debug("cleartext buffer overrun");
        return null;
      }
      if(size > db_length)
        return null;
      System.arraycopy(decoderbuffer,0,cleartext,0,size);
      System.arraycopy(decoderbuffer,size,decoderbuffer,0,db_length-this.size);
      db_length -= size;
      return newStyle_frame();
    }

    // header is 2 bytes frame length, 14 bytes hmac, 16 byte IV = 32, followed by at least one cipher block
    if(db_length < 48)
      return null;

    // chop frame length from message
    int framelen = Misc.bytesToShort(decoderbuffer) & 0xffff;
    // Returns null until the whole ciphertext is buffered; nothing is consumed until then.
    int totalen = 32 + framelen;
    if(totalen > db_length)
      return null;

    Mac mac;
    try {
      mac = Mac.getInstance(HMAC);
      mac.init(decryptionKeySpec);
    }
    catch(NoSuchAlgorithmException e) {
      Log.getLog().debug("No such algorithm exception: " + HMAC);
      return null;
    }
    catch(InvalidKeyException e) {
      Log.getLog().debug("Invalid key exception, unsuitable for HMAC");
      return null;
    }
    mac.update(decoderbuffer,32,framelen);
    byte[] hmac = mac.doFinal();
    // Only the 14 stored tag bytes are compared, and decryption runs only when all of them match.
    for(int k=0;k<14;++k)
      if(hmac[k] != decoderbuffer[k+2]) {
        if(decoderbuffer[0] == 0) {  // a null frame after all, ahead of a frame of 4096 bytes or more
          System.arraycopy(decoderbuffer,1,decoderbuffer,0,--db_length);
          return Frame.getInstance(0);
        }
        Log.getLog().debug("Bad HMAC received");
        // fix up decoderbuffer and return null
        System.arraycopy(decoderbuffer,totalen,decoderbuffer,0,db_length-totalen);
        db_length -= totalen;
        return null;
      }

    // The IV is taken from bytes 16-31 of the received header.
    IvParameterSpec ivSpec = new IvParameterSpec(decoderbuffer,16,16);
    try {
      cipher_d.init(Cipher.DECRYPT_MODE,decryptionKeySpec,ivSpec);
    }
    catch(InvalidKeyException e) {
      Log.getLog().debug("Invalid key exception");
      return null;
    }
    catch(InvalidAlgorithmParameterException e) {
      Log.getLog().debug("Invalid algorithm parameter exception");
      return null;
    }

    // The finally step drops the frame's bytes whether doFinal succeeds or throws, so a frame that
    // fails padding is lost rather than retried; on success, size becomes the plaintext length.
    try {
      size = cipher_d.doFinal(decoderbuffer,32,framelen,cleartext,0);
    }
    catch(ShortBufferException e) {
      Log.getLog().debug("Short buffer exception");
      return null;
    }
    catch(IllegalBlockSizeException e) {
      Log.getLog().debug("Illegal block size exception");
      return null;
    }
    catch(BadPaddingException e) {
      Log.getLog().debug("Bad padding excpetione");
      return null;
    }
    finally {
      // fix up decoderbuffer
      System.arraycopy(decoderbuffer,totalen,decoderbuffer,0,db_length-totalen);
      db_length -= totalen;
    }
    return newStyle_frame();
  }

  // the frame in cleartext[0..size), as newStyle_encode lays it out
  Frame newStyle_frame() {
    // The header's length bytes are not read; the data runs from the header end to size. For
    // example, type 5 with size 20 gives a stream id, a sequence number and 8 data bytes.
    int type = cleartext[0] & 0xff, off = isStreamRelated(type) ? 12 : 4;
    byte[] data = Arrays.copyOfRange(cleartext,off,size);
    return off == 12 ? Frame.getInstance(type,Misc.bytesToInt(cleartext,4),Misc.bytesToInt(cleartext,8),data) : Frame.getInstance(type,data);
  }

  /**
   * Types 1 to 6 and 29 carry a stream id and sequence number, which add 8 header bytes in the new
   * style.
   */
  boolean isStreamRelated(int type) {
    boolean s = false;
    switch(type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 29:
        s = true;
    }
    return s;
  }
}
