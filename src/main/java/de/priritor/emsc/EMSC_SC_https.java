package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ThreadFreezer;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.CoDec;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Connection;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
  * EMSC_SC_https is a server connection implementing the HTTPS protocol.
  *
  */

public class EMSC_SC_https extends EMSC_SC  implements TimeOutable {

String protocol_name="https";
volatile boolean stop_link;
volatile boolean stop_anyway;

final TimeOuter to_keepalive;
final TimeOuter to;
final TimeOuter to_stop;

volatile Thread t_link;
volatile Thread t_read=null;
volatile Socket link;
volatile OutputStream os;
volatile InputStream is;
volatile CoDec codec;

WebConnection lastWebConnection;
volatile int reconnectAttempts;
volatile int retries_failed;
volatile boolean try_to_reconnect;
volatile int connectionTimeout=defaultConnectionTimeout;
volatile int keepaliveInterval=defaultKeepaliveInterval;

final ThreadFreezer linkThreadFreezer;
final static int MAKE_UNRELIABLE = 0;
final static boolean HOG=false;

static final int defaultConnectionTimeout=30000; //default interval of server connection timeout
static final int defaultKeepaliveInterval=25000; //default time between keepalive frames

final static int retryTimeout = 180000;        //millisec time to stop trying new servers after failure

final static double FACTOR_KEEPALIVE_TIMEOUT=1.3333333333333333333333333333333;         //connection timeout relative to the keepalive interval
final static int MINIMUM_KEEPALIVE_OFFSET=5000;       //minimum distance between keepalive interval and connection timeout


 /**
  * constructor; startConnection starts the server connection
  */

public EMSC_SC_https(EMS ems, Connection connection, String server) {
    super(ems,connection,server);

    linkThreadFreezer=new ThreadFreezer();

    to_keepalive = TimeOuterFactory.create("EMSC_SC_https keepalive");
    to = TimeOuterFactory.create("EMSC_SC to");
    to_stop = TimeOuterFactory.create("EMSC_SC_https to_stop");
}//EMSC_SC_https


protected synchronized void startConnection() {

    if(t_link != null) return;                            // there is already a link thread active => refuse further action
    if(refuseToRun()) return;                             // EMS itself does not want us to do anything, so we quit early

    super.startConnection();
    
 // reset or cancel or reschedule any timers
    if(!flag_test)                                        // test connections don't use the retry timeout
    resetRetryTimeout();


    to_keepalive.init(this);
    to.init(this);
    to_stop.init(this);


    t_link=new Thread(new Runnable() { public void run() { try { linkThread(); } catch(Exception e) { Barfers.barf("EMSC_SC_https.startConnection",e); } } });
    t_link.setName("EMSC_SC_https link");
    t_link.start();
}//startConnection


public void timeout(TimeOuter to) {
    if (to == this.to) {
        Log.getLog().debug("server connection timed out");

        if(flag_test)                                       // we need to stop testing
           stopLink(false,false);

        else if(retries_failed <= 6 && !nothing_active() || ! ems.alternativesAvailable()) {
                                                            // we dont give up yet, so lets try again
            Log.getLog().notice(Xlate.get("SC_FAILED_WILL_TRY_AGAIN"));
            stopLink(true,false);                           // this "fakes" a failure, so linkThread will try to reestablish
            }
        else { //FAILED: restart connection to another server
           retries_failed = 0;
            Log.getLog().notice(Xlate.get("SC_FAILED_WILL_TRY_ALTERNATIVE"));
            String alternative = ems.getAlternativeServer();

            Log.getLog().debug(new StringBuilder(128).append("old=").append(current_server).append(" new=").append(alternative));
                              current_server = alternative;
                              current_server_external_ip = null;
            stopLink(true,false);                           // this "fakes" a failure, so linkThread will try to reestablish
            }
        } //if to
    else if(to == to_keepalive){
            if(t_link != null) {
                    sendFrame(Frame.getInstance(0));
                    triggerTX();
                    to_keepalive.reschedule(keepaliveInterval);
                    }
            } //if keepalive
    else if(to == to_retry){      // retry period is over, give up
        stopLink(false,false);
        stopKeepalive();
        this.to.cancel();
        stopLink(false,false,false);
        ems.connectionFailed();
        } //if retry
    else if(to == to_stop)
        stop_anyway=true;       // ends the waiting loops in stopLink
    else
        super.timeout(to);

}//timeout


void stopKeepalive(){ //stops the keepalive (and prevent keepalive-timeout)
    to_keepalive.cancel();
}//stopKeepalive


void restartConnection(){
    super.restartConnection();
    try { link.close(); } catch (IOException|NullPointerException e){ };
}//restartConnection



public void stopLink(){                             // for use by others than from inside, default to no reconnect afterwards
    stopLink(false,true,false);
}//stopLink


void stopLink(boolean try_to_recon, boolean drain) {
    stopLink(try_to_recon,drain,true);
} //stopLink


void stopLink(boolean try_to_reconnect, boolean drain, boolean cancelExisting) {
       this.try_to_reconnect=try_to_reconnect;

       to_retry.cancel();

       if(t_link!=null) {
          to.cancel();                                  //stop timers

          stop_anyway =false;                           //stop waiting for the queue to drain after a while
          to_stop.reschedule(Math.max(2000,ems.newConfig.get(Config.RECONNECT_DELAY,Integer.valueOf(5000))));

          while(!stop_anyway && drain && t_link!=null && (link!=null) && (sendq.size()>0))
          {
                                                       // there is still traffic to be sent out
                try { Thread.sleep(10); } catch (InterruptedException e) { /* ignore */ }
          } //while draining

          to_stop.cancel();
          stop_link=true;                             //end linkThread

          try { link.close(); } catch(IOException|NullPointerException e) { /* discard */ }


          stop_anyway =false;                 //stop waiting for linkThread after 1 more second
          to_stop.reschedule(1000);
          while(!stop_anyway && t_link!=null)
          {
                          //wait for linkThread to end
             try { Thread.sleep(10); } catch (InterruptedException e) { /* ignore */ }
          } //while waiting
          to_stop.cancel();
          
       } //if t_link!=null
       
       if(!try_to_reconnect) {                               //end linkThread _and_ sendThread
           super.stopThreads();
           sendq.stop();                                   //end frame-sending

       } else //reconnect
            startConnection();

    return;
    } //stopLink


void setKeepaliveInterval(int new_keepaliveInterval) {
     if (new_keepaliveInterval == 0)      // use server default value
        return;
     if (new_keepaliveInterval < 500)     // limit to a nice and save range
        new_keepaliveInterval = 500;
      else if (new_keepaliveInterval > 120000)
        new_keepaliveInterval = 120000;
     keepaliveInterval = new_keepaliveInterval;
     sendFrame(Frame.getInstance(26,Integer.toString(new_keepaliveInterval).getBytes(Charsets.UTF_8)));
     to_keepalive.reschedule(50);
} //setKeepaliveInterval


// recompute connectionTimeout when settings sent by server change. We set
//   the connectionTimeout to 1.33x the keepalive interval, but at least
//   5 secs above the keepalive interval and never below 3 secs.
void processKeepaliveInterval(Frame f) {
            String value = f.getString();
            if (value == null)
                return;
            int i=Misc.extractInt(value);
            if (i==0)
                connectionTimeout=defaultConnectionTimeout;
            else {
                  int timeout=(int)(i*FACTOR_KEEPALIVE_TIMEOUT);
                  // enforce minimum reserve between keepalive interval and connectionTimeout
                  if (timeout-i<MINIMUM_KEEPALIVE_OFFSET)
                      timeout=i+MINIMUM_KEEPALIVE_OFFSET;

                  // also enforce some hardcoded minimum,
                  if (timeout<3000)
                      timeout=3000;

                  connectionTimeout=timeout;
                  }
    }//processKeepaliveInterval


void linkThread() {
    is=null; os=null;
    try_to_reconnect=true;

    byte buffer[]=new byte[8192+13];

    if(t_read!=null) { Log.getLog().debug("linkThread this should never happen! Please generate a dump and mail it to us."); stop_link=true; if(link!=null) try { link.close(); } catch(IOException e) { } t_read=null; } //give existing readThread a chance to leave peacefully
    stop_link=false;

    if(!flag_test)
        to_keepalive.reschedule(keepaliveInterval);        //send first keepalive


    txd=null;


    while(!stop_link) { //main loop

       if(link==null) {
           challenge=null;
           signalConnectionStateChanged();

           stopKeepalive();
           if ( detectStandby() ) {         //we don't try to reconnect if the device is in standby mode
                try_to_reconnect=false;
                break;
                }
           if(reconnectAttempts++>5)
                linkThreadFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY,Integer.valueOf(5000)));

           WebConnection c=new WebConnection(ems.dump);
           if(!ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS,Boolean.valueOf(false)))
                               current_server = ems.newConfig.get(Config.TUNNELHOST);
           c.setTarget(U2.decode(current_server), ems.newConfig.get(Config.TUNNELPORT,Integer.valueOf(0)));

           // connect directly unless a usable proxy is configured
           if (ems.newConfig.get(Config.TUNNELPORT,Integer.valueOf(0)) != 443  && ems.newConfig.get(Config.PROXYTYPE,"").toLowerCase().contains("http") ||
               ems.newConfig.get(Config.PROXYHOST) == null || ems.newConfig.get(Config.PROXYPORT,Integer.valueOf(0))==0)
                   c.setNoHTTP();
           else { 
                   c.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT,Integer.valueOf(0)));
                   if(ems.newConfig.get(Config.PROXYUSER)!=null)
                       c.setProxyAuth(ems.newConfig.get(Config.PROXYUSER), ems.newConfig.get(Config.PROXYPASS), ems.newConfig.get(Config.PROXYDOMAIN),ems.newConfig.get(Config.PROXYAUTH));
                   if(ems.newConfig.get(Config.PROXYTYPE,"")!=null)
                       c.setProxyType(ems.newConfig.get(Config.PROXYTYPE,""));

                   c.setHeaders(new HashMap());
                   }

           if(ems.newConfig.get(Config.USERAGENT)!=null)
               c.setUserAgent(ems.newConfig.get(Config.USERAGENT));

           c.fool_pix(ems.newConfig.get(Config.FOOL_PIX,Boolean.valueOf(false)));
           c.setProtocol("https");
           c.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL,Integer.valueOf(0)));
           c.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS,Boolean.valueOf(false)));
           c.setMethod("CONNECT");

           Map headers=ems.newConfig.get(Config.HEADER);
           String[] realheaders=new String[headers.size()];
           int x=0;
           for(Iterator i=headers.entrySet().iterator();i.hasNext();) {
               Map.Entry me=(Map.Entry)i.next();
               realheaders[x++]=(String)me.getKey()+": "+(String)me.getValue();
               }
           c.setAdditionalHeaders(realheaders);

           c.setTweaks(ems.newConfig.get(Config.TWEAKS));
           try {
              c.request(ems.newConfig.get(Config.CONNECT_TIMEOUT,Integer.valueOf(0)));
              } catch (UnknownHostException e) { // cannot be healed -> do not retry ever again
                  if(!flag_test)
                      Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST",current_server));
                  try_to_reconnect=false;
                  stop_link = true;
                  continue;
              } catch(Exception e) {
                       if(ems.dump!=null) ems.dump.dumpException(e);

                       if(flag_test)                  // test connection, so there is no need to retry
                          {
                          stop_link = true;
                          continue;
                          }

                       if(retries_failed <= 6 && !nothing_active() || ! ems.alternativesAvailable()) {
                             if(stop_link) break;
                             Log.getLog().warn(Xlate.get("SC_FAILED_AGAIN",current_server));     // retry
                             retries_failed++;
                             try { linkThreadFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY,Integer.valueOf(5000))); } catch (NullPointerException npe) { break; }
                             continue;
                          }
                       else // retries exhausted -> try alternative
                          {
                          retries_failed = 0;
                          Log.getLog().notice(Xlate.get("SC_FAILED_ALTERNATIVE",current_server));
                          ems.removeAlternativeServer(current_server_external_ip);            // remove failed server from list of alternatives
                          ems.removeAlternativeServer(current_server);
                          current_server = ems.getAlternativeServer();              // go get successor
                          continue;
                          }
                       }


            int errcode=c.errcode();
            if(errcode>=300) {
                 String status = c.errtext();
                 if(errcode==594) {
                    Log.getLog().notice(Xlate.get("SC_FAILED_WILL_TRY_AGAIN"));
                    try { Thread.sleep(1000); } catch (InterruptedException e) { /* nothing done anyway */ }
                    continue; //retry the same server
                 }else{
                    Log.getLog().warn(Xlate.get("SC_PROXY_DENIED_CONNECTION",current_server,Integer.valueOf(errcode),status));

                    try_to_reconnect=false;
                    stopLink(false,false,true);
                    break; //from while
                }
            }//if errcode>=300

            link=c.getSocket();
            if(link==null) {
               Log.getLog().debug("could not bring up link (errcode="+errcode+"), will try again in "+ems.newConfig.get(Config.RECONNECT_DELAY,Integer.valueOf(5000))+" milliseconds");
               linkThreadFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY,Integer.valueOf(5000)));
               continue;
               } //if
            else {
               c.markConnectionMethodAsGood();
                       //tweaks
                  tweak_keepalive=c.getTweakKeepalive();


               addConnectedVia(c.connectedVia());
               try {
                   link.setTcpNoDelay(true);

                   if (OsArchHelper.windows)
                   {
                       link.setReceiveBufferSize(  262144  );
                       link.setSendBufferSize(  262144 );
                   }

                   String protov=c.getTweakSSLproto();
                   //HTTPS
                   if((ems.newConfig.get(Config.HTTPS_SSL,Boolean.valueOf(false)) || c.getTweakSSL()) &&
                      !"no".equals(protov)) {
                       if(protov==null) protov=ems.newConfig.get(Config.SSLPROTO); // use default protocol

                       try {
                           if("fakeOpenVPN".equals(protov)) {
                               os=link.getOutputStream();
                               final byte handshake1[]={ 0,0xe,   0x38, -0x76, 0x5, -0x68, 0x39, -0x26, -0x31, -0x27, -0x2f,   0,0,0,0, 0 };
                               os.write(handshake1); os.flush();
                               is=link.getInputStream();
                               byte[] inbuf=new byte[64]; int count;
                               count=is.read(inbuf);
                               if(count==28) {
                                  final byte handshake2[]={ 0,0x16,0x28, -0x76, 0x5, -0x68, 0x39, -0x26, -0x31, -0x27, -0x2f,   1 ,0,0,0,0,   -0x3,-0x64, 7, -0x52, 0x3a, -0x53, -0x24, -0x23,   0,0x6c, 0x20, -0x76, 0x5, -0x68, 0x39, -0x26, -0x31, -0x27, -0x2f, 0,0,0,0, 1 };
                                  os.write(handshake2);
                                  };
                               };

                           if(protov!=null && !"any".equals(protov))
                               Log.getLog().info("wrapping connection in "+protov);
                           else
                               Log.getLog().info("wrapping connection in SSL");

                           SSLContext sc;
                           sc=SSLContext.getInstance("TLS");
                           sc.init(null, null, null);

                           SSLSocketFactory ssf=sc.getSocketFactory();
                           SSLSocket socket=(SSLSocket)ssf.createSocket(link, c.host, c.port, true);  //wrap SSLcontext around link socket

                           if(protov != null && !"any".equals(protov))
                               socket.setEnabledProtocols("fakeOpenVPN".equals(protov) ? new String[]{"TLSv1"} : new String[]{protov});
                           else
                               socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                           SSLParameters sp=socket.getSSLParameters();    //the certificate must name the server
                           sp.setEndpointIdentificationAlgorithm("HTTPS");
                           socket.setSSLParameters(sp);

                           socket.setUseClientMode(true);

                           socket.startHandshake();               //SSL ready

                           Log.getLog().debug("SSL initial handshake completed");
                           if(ems.dump!=null) {
                               SSLSession s=socket.getSession();
                               if(s!=null) {
                                   Certificate[] certs=s.getPeerCertificates();
                                   if(certs!=null)
                                       for(int n=0;n<certs.length;n++)
                                           ems.dump.dump("SSL peer certificate "+n,certs[n].toString());
                               }
                           } //if dump


                           link=socket;
                           protocol_name="ssl";
                       } catch(SSLHandshakeException e) {
                           Log.getLog().error("SSLHandshakeException, maybe try other SSL protocol type: "+e.getMessage());
                           if(ems.dump!=null) ems.dump.dumpException(e);
                           throw e;                       // no plain link in place of SSL: drop it and try again
                       } catch (IOException e) {
                           if(ems.dump!=null) ems.dump.dumpException(e);
                           e.printStackTrace();
                           throw e;
                       } catch (NoSuchAlgorithmException e) {
                           if(ems.dump!=null) ems.dump.dumpException(e);
                           e.printStackTrace();
                           throw e;
                       } catch (KeyManagementException e) {
                           if(ems.dump!=null) ems.dump.dumpException(e);
                           e.printStackTrace();
                           throw e;
                       } //catch KeyManagementException
                   } //if https_ssl

                   is=link.getInputStream();
                   os=link.getOutputStream();
               } catch(Exception e) {
                   try { link.close(); } catch(IOException ie) { }
                   link=null;
                   linkThreadFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY,Integer.valueOf(5000)));
                   continue;
               }


               if(ems.newConfig.get(Config.PROXYHOST)!=null && ems.newConfig.get(Config.PROXYPORT,Integer.valueOf(0))!=0) {
                  errcode=c.errcode();
                  if(errcode<200 || errcode>299) {              // this range is okay
                      try { link.close(); } catch(IOException e) { };
                      link=null;

                      if(errcode>=400 && errcode<500) {     // invalid credentials etc.
                          if(!flag_test)
                                 Log.getLog().error(Xlate.get("SC_PROXY_DENIED_CONNECTION",current_server,Integer.valueOf(errcode),c.errtext()));
                          try_to_reconnect=false;
                          stop_link=true;
                          continue;
                          }

                      else if(errcode>=200 && errcode<=299) {
                        if(errcode>=500) {
                           if(stop_link) break;

                           if(flag_test)                  // test connection, so there is no need to retry
                              {
                              stop_link = true;
                              continue;
                              }

                           if(retries_failed <= 6 && !nothing_active() || ! ems.alternativesAvailable()) {
                                 retries_failed++;
                                 Log.getLog().error(Xlate.get("SC_PROXY_REPORTS_FAILURE",Integer.valueOf(errcode)));
                                 linkThreadFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY,Integer.valueOf(5000)));
                                 continue;
                              } //if retries-failed
                           else { //retries exhausted -> try alternative
                               retries_failed = 0;
                               StringBuilder sb=new StringBuilder(128);
                               sb.append(Xlate.get("SC_FAILED_ALTERNATIVE",current_server));
                               Log.getLog().notice(sb);
                                  stop_link = true;
                                  continue;
                              }  //if doing retries
                        }

                      } else { // errcode invalid - this cannot be healed

                          if(stop_link) break;

                          if(flag_test)                  // test connection, so there is no need to retry
                              {
                              stop_link = true;
                              continue;
                              }

                          Log.getLog().error(Xlate.get("SC_PROXY_REPORTS_FAILURE",Integer.valueOf(errcode)));
                          }
                   } //if errcode<200 or >299
               }//if proxyhost set

               retries_failed=0;
               reconnectAttempts=0;
               resetTimeout();
               cancelRetryTimeout();

               codec=new CoDec_bytestream();

               byte firstbytesout[]=new byte[session_id.length()+1];
               int len=session_id.length();
               for(int pos=0;pos<len;pos++)
                   firstbytesout[pos]=(byte)(session_id.charAt(pos));
               firstbytesout[len]=0; //terminating 0

               if(ems.newConfig.get(Config.ENCRYPTION,Boolean.valueOf(false)).booleanValue()) {
                  StringBuilder sb=new StringBuilder(64);
                  sb.append(session_id);
                  sb.append("uplink");
                  if(ems.newConfig.get(Config.AES,Boolean.valueOf(false)).booleanValue()) {
                      txd=new DisguiserAES(sb.toString());
                  } else {
                      txd=new DisguiserRandom(sb.toString());
                      } //if AES
                  codec.setTXDisguiser(txd);
                  firstbytesout[0]|=0x80;
                  if(ems.newConfig.get(Config.AES,Boolean.valueOf(false)).booleanValue())
                      firstbytesout[2]|=0x80;
                  rekeyFlag=false;
                  }
               try {
                   write(os,firstbytesout);
               } catch(IOException e) { Log.getLog().debug("can't write to server connection 1"); break; }

               to_keepalive.reschedule(keepaliveInterval);

               if(t_read==null) {          //create ReadThread iff needed
                  lastWebConnection=c;
                  t_read=new Thread(new Runnable() { public void run() { try { tellSessionsLinkReestablished(); readThread(); } catch( Exception e ) { Barfers.barf("EMSC_SC_https.linkThread read",e); } } });
                  t_read.setName("EMSC_SC_https read");
                  t_read.start();
                  }
                sendLanguage();
                sendVersion();
                reportConnectionMethod(c);
                signalConnectionStateChanged();
            } //if link!=null
        } //if link==null


       if(!stop_link && link!=null) {
         int sleep=0;

         while((sendq.size()>0) || rekeyFlag) { //frames to send

             if ( detectStandby() ) {         //we don't try to reconnect if the device is in standby mode
                 try_to_reconnect=false;
                 break;
                 }

            Frame f;
            if(rekeyFlag) f=generateRekeyFrame();
            else f=sendq.dequeue();
            if(f==null)
               continue;

            int len=codec.Client_encode(buffer,f);
            if(len<=0) continue;

            try {
                write(os,buffer,len);
               } catch(IOException e) {
                   Log.getLog().debug("can't write to server connection 2");
                   sendq.pushback(f);
                   if(ems.newConfig.get(Config.REKEY,Boolean.valueOf(false)))
                           rekeyFlag=true;
                   break;
                   }

                                  // once the disguiser seed frame is sent, seed our own disguiser with it
            if(f.getType()==18) { //MSG_DISGUISERSEED
                txd.seed(session_id,encryption_secret,f.getDataBuffer(),f.getDataLength());
                rekeyFlag=false;
                }

            sleep=calculateSleep(f,len);
            if(sleep!=0) {
                break;
                } //if sleep!=0
        }//while sendq.size()>0

        //go to sleep

          if(sleep>0) {
             while(sleep>0  && !stop_link  && link!=null) {
                      long before=System.currentTimeMillis();
                      try {
                            Thread.sleep(sleep);
                            sleep=0;
                      } catch ( InterruptedException e ) {
                            sleep = sleep-(int)(System.currentTimeMillis()-before);
                      }//catch
                   }//while
             continue;
             } //if sleep!=0

          if(!_wakeup() && (linkThreadFreezer!=null)) { // nothing to do, wait for new frames
              linkThreadFreezer.freeze();
              }

       }//if link!=null


      if(!stop_link && link==null && linkThreadFreezer!=null) linkThreadFreezer.sleep(500); //if not connected, wait a little before trying again
    }//while(!stop_link)

//Exiting
  stopKeepalive();
  try {is.close(); link.close(); } catch (IOException|NullPointerException e) { };

  link=null;
  t_link=null;
  t_read=null;
  signalConnectionStateChanged();
  if(try_to_reconnect) startConnection();
}//linkThread


private boolean _wakeup() {
    if(sendq.size()>0) {  return true; }
                                         //we've gotten new frames
    if(rekeyFlag) { return true; }
                                         //we mean it, okay?
    if(stop_link) { return true; }
                                         //thread should commit suicide
    return false;
    }//_wakeup


void readThread() {
  byte data[]=new byte[8192];           //holds one batch of data


  rxd=null;
  if(ems.newConfig.get(Config.ENCRYPTION,Boolean.valueOf(false)).booleanValue()) {
      StringBuilder sb=new StringBuilder(64);
      sb.append(session_id);
      sb.append("downlink");
      if(ems.newConfig.get(Config.AES,Boolean.valueOf(false)).booleanValue()) {
          rxd=new DisguiserAES(sb.toString());
      } else {
          rxd=new DisguiserRandom(sb.toString());
          } //if AES
      codec.setRXDisguiser(rxd);
      }

  while(!stop_link) {
     final int count;
     try {
         count=is.read(data);
     } catch(IOException e) { Log.getLog().debug("can't read from server connection 1"); break;
     } catch(NullPointerException e) { break; }       //quiet catch if is has been set to null (that happens when closing a broken link) and we tried to read from it anyway

     if(count<=0) {               //connection died
         Log.getLog().debug("can't read from server connection 2");
         break;
        }
     receivedBytes(count);

    Frame frame=codec.Client_decode(data,count);
    if(codec.badState()) {
        Log.getLog().debug("CoDec is in an illegal state, restarting connection");
        if (ems.dump!=null) ems.dump.dump("garbage",((CoDec_bytestream)codec).getGarbage());
        stop_link = true;
        }//if codec reports illegal state
    if(frame!=null)
        resetTimeout();
    for(; frame!=null; frame=codec.Client_decode(null)) {
        if(stop_link) break; //again, be quick

        reconnectAttempts=0;
        receiveFrame(frame);

      } //for frame!=null


     } //while(!stop_link)

  stop_link=true;
  t_read=null;
  try { link.close(); } catch (IOException|NullPointerException e) { };

  interruptLinkThread();             //wake the link thread so it notices the dead link

} //readThread


@Override protected void process_keepalive(){
    WebConnection c=lastWebConnection;
    lastWebConnection=null;    //clear
    if(c!=null) {
        c.markLastRepresentationAsGood();
        }
}

void resetTimeout() {
    to.reschedule(connectionTimeout);
    }

/**
  * true if the link thread is running
  */
@Override
public boolean isActive() {
    return link!=null && t_link!=null;
    }//isActive


/**
  * get local ip address of this server connection
  *
  */

@Override
public String getServerConnectionLocalIP() {
    if(link==null) return null;

    return link.getLocalAddress().getHostAddress();
    }//getServerConnectionLocalIP


/**
  * Queues a frame for sending to the server and wakes the link thread.
  *
  */

@Override
public boolean sendFrame(Frame frame, int priority, boolean drop_blockable) {
   sendFrame_dump(frame);

   boolean status=sendq.enqueue(frame, null, priority, drop_blockable);

   if(t_link!=null && status) triggerTX();

   return status;
   }//sendFrame


void write(OutputStream out, byte buffer[]) throws IOException {
        write(out,buffer,buffer.length);
}//write

void write(OutputStream out, byte buffer[], int len) throws IOException {
    if(out==null) return;

    boolean done = false;

    while (!done) {
      try {
        out.write(buffer,0,len);
        done=true;
      }
        catch(InterruptedIOException e) { }
    } //while
    sentBytes(len);
}//write ths one that does the write


protected void triggerTX() {
    if(linkThreadFreezer!=null) {
       linkThreadFreezer.thaw();
    } //interrupt sleep of the main loop
}//triggerTX


private void interruptLinkThread() {
    Thread t=t_link; // grab a reference to the current thread

    if(t!=null) synchronized(linkThreadFreezer) {
            t.interrupt();
            }//if t!=null and if synch
} //interruptLinkThread


/**
 * report wether this connection actually uses IV
 */
@Override
public boolean protocolUsesIVInsteadOfRekey() { return false; }


@Override
public String getProtoName() { return protocol_name==null?"https/ssl":protocol_name; }

@Override
public String getAdditionalConnectionInfo() { return "(port "+ems.newConfig.get(Config.TUNNELPORT,Integer.valueOf(0))+")"; }

@Override
boolean hasRestartConnection() {
    return true;
}

@Override
boolean avoidServerHopping() {
    return false;
}
@Override
public boolean fast_retransmit() { return true; }

@Override
public int getDesirableQueueSize() {
  return 200;
}

} //EMSC_SC_https
