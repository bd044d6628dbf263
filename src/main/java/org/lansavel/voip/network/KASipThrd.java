/*
 * Keeps a SIP path open by sending a message through a SipProvider, built on KAUdpThrd with a null
 * first argument. Both constructors start the thread immediately. The message defaults to a bare
 * CRLF. After the inherited run returns, the provider reference is cleared, so sendToken sends
 * nothing more and toString omits the address.
 */
package org.lansavel.voip.network;

import java.io.IOException;

import org.lansavel.voip.zoolu.sip.message.Message;
import org.lansavel.voip.zoolu.sip.provider.SipProvider;

/**
 * keep alive with a SIP packet.
 */
public class KASipThrd extends KAUdpThrd
{
    /** the provider. */
    SipProvider sip_provider;
    
    /** the message. */
    Message message=null;
    
    public KASipThrd(SipProvider sip_provider, long delta_time) {
		super(null, delta_time);
		init(sip_provider,null);
		start();
    }
    
    public KASipThrd(SipProvider sip_provider, Message message, long delta_time) {
		super(null, delta_time);
		init(sip_provider,message);
		start();
    }

    private void init(SipProvider sip_provider, Message message) {
		this.sip_provider=sip_provider;
		this.message=(message==null)? new Message("\r\n") : message;
    }
    
    /** send token */
    public void sendToken() throws IOException {
    	// stop is inherited; once set, no message is sent.
    	if (!stop) {
    		if (sip_provider != null)
    			sip_provider.sendMessage(message);
    	}
    }
    
    /** run */
    public void run() {
		super.run();
		sip_provider=null;
    }
    
    public String toString()
    {
    	String str = null;
    	if (sip_provider != null)
    		str = "sip:" + sip_provider.getViaAddress() + ":" + sip_provider.getPort();
    	
    	// Without a provider str stays null, e.g. "null (30000ms)".
    	return str + " (" + this.delta_time + "ms)";
    }
}
