/*
 * Resolves a SIP server name into candidate hosts on a background thread and reports them to a
 * DNSResolverListener. run first queries the SRV record of the name with the UDP or TCP prefix,
 * then looks up the A records of each SRV target and stores "address:port" entries with that SRV
 * record's priority and weight. If the SRV query fails it tries a plain A lookup, then
 * IpAddress.getByName. The entries are sorted and passed to onResolverResult; any failing step
 * calls onResolverError instead and nothing is delivered.
 */
package org.lansavel.voip.network;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.lansavel.util.MmxLog;
import org.lansavel.voip.zoolu.net.IpAddress;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSResolver implements Runnable
{
	/**
	 * This is the full qualified hostname to resolve.
	 */
	private String m_server;
	
	/**
	 * Indicates if DNS lookup is for UDP or TCP
	 */
	private ProtocolType m_type;
	/**
	 * Prepended to m_server to form the SRV query name, e.g. UDP with "example.org" queries
	 * "_sip._udp.example.org".
	 */
	static final String TCPPREFIX = "_sip._tcp.";
	static final String UDPPREFIX = "_sip._udp.";
	
	private DNSResolverListener m_listener;
	private Thread m_runner;
	
	/**
	 * Replaced by each setServer call and handed to the listener as-is once run finishes.
	 */
	DNSContainer m_answers;
	
	public DNSResolver(DNSResolverListener listener, String server, ProtocolType type)
	{
		m_listener = listener;
		setServer(server, type);
	}
	
	public void setServer(String server, ProtocolType type)
	{
		m_server = server;
		m_type = type;

		m_answers = new DNSContainer();
		
		// The thread is only created while m_runner is null, so later calls only swap the server,
		// type and container.
		if (m_runner == null) {
			m_runner = new Thread(this, "DNSResolver");
			m_runner.start();
		}
	}
	
	public void run()
	{
		try {
			/*
			 * Get SRV records
			 */
			
			String srv = ((m_type==ProtocolType.UDP) ? UDPPREFIX : TCPPREFIX) + m_server;
			Lookup l_srv = new Lookup(srv, Type.value("SRV"));
			
			l_srv.run();
			
			if (l_srv.getResult() == Lookup.SUCCESSFUL) {
				
				Record[] r_srvs = l_srv.getAnswers();
				
				/*
				 * Get IP address(es) for each SRV record
				 */
				
				for (int i=0; i<r_srvs.length; i++) {

					// Each SRV answer's target name gets its own A query.
					Lookup l_a = new Lookup(r_srvs[i].getAdditionalName(), Type.value("A"));
					l_a.run();
					
					if (l_a.getResult() == Lookup.SUCCESSFUL) {

						Record[] r_as = l_a.getAnswers();

						for (int j=0; j<r_as.length; j++) {
							m_answers.addItem(new DNSRecord(r_as[j].rdataToString() + ":" + Integer.toString(((SRVRecord)r_srvs[i]).getPort()), ((SRVRecord)r_srvs[i]).getPriority(), ((SRVRecord)r_srvs[i]).getWeight()));
						}
					} else {
						// One failing target aborts the whole resolution, so entries already
						// collected are dropped.
						m_listener.onResolverError("DNS A lookup failed: " + l_a.getResult());
						return;
					}
				}
			} else {
				
				println("DNS SRV lookup failed: " + l_srv.getResult() + ", trying A lookup.");
				
				/*
				 * Try simple A lookup
				 */
				
				Lookup l_a = new Lookup(m_server, Type.value("A"));
				l_a.run();
				
				if (l_a.getResult() == Lookup.SUCCESSFUL) {
					
					Record[] r_as = l_a.getAnswers();
					
					for (int i=0; i<r_as.length; i++) {
						// Fallback entries carry no port and priority and weight 0, so they sort
						// as equals.
						m_answers.addItem(new DNSRecord(r_as[i].rdataToString(), 0, 0));
					}
					
				} else {

					println("DNS A lookup failed: " + l_a.getResult() + ", trying native lookup.");
					
					/*
					 * Try native lookup
					 */
					
					try {
						m_answers.addItem(new DNSRecord(IpAddress.getByName(m_server).toString(), 0, 0));
					} catch (UnknownHostException e) {
						m_listener.onResolverError(e.getMessage());
						return;
					}
				}
			}
		} catch (TextParseException e) {
			// Lookup throws this when the query name cannot be parsed.
			m_listener.onResolverError(e.getMessage());
			return;
		}
		
		// Sort the result based on the sort algorithm
		m_answers.sort();
		
		
		// call listener from async thread
		m_listener.onResolverResult(m_answers);
	}
	
	
    private static void println(String str) {
    	MmxLog.d("DNSResolver: println: ["+str+"]");
    }
    
    

    
	/**
	 * Orders by ascending priority, then ascending weight, e.g. (10,5) before (10,20) before
	 * (20,0).
	 */
	public class DNSRecord implements Comparable<DNSRecord>
	{
		private String host;
		private int weight;
		private int priority;
		
		public DNSRecord(String host, int priority, int weight)
		{
			this.host = host;
			this.priority = priority;
			this.weight = weight;
		}
		
		public String getHost()
		{
			return this.host;
		}
		
		public void setHost(String host)
		{
			this.host = host;
		}
		
		public int getPriority()
		{
			return this.priority;
		}
		
		public void setPriority(int priority)
		{
			this.priority = priority;
		}
		
		public int getWeight()
		{
			return this.weight;
		}
		
		public void setWeight(int weight)
		{
			this.weight = weight;
		}
		
		public int compareTo(DNSRecord o)
		{
			if (this.priority == o.priority) {
				if (this.weight == o.weight) {
					return 0;
				} else {
					return (this.weight > o.weight) ? 1 : -1;
				} 
				
			} else {
				return (this.priority > o.priority) ? 1 : -1;
			}
		}
	}
	
	/**
	 * Hands out sorted hosts one at a time: index counts hosts already returned, and reset rewinds
	 * it to the start.
	 */
	public class DNSContainer
	{
		private int index = 0;
		
		private List<DNSRecord> items;
		
		public DNSContainer()
		{
			this.items = new ArrayList<DNSRecord>();
		}
		
		/**
		 * Keeps the given list itself rather than a copy.
		 */
		public DNSContainer(List<DNSRecord> items)
		{
			this.items = items;
		}
		
		public synchronized void addItem(DNSRecord item)
		{
			this.items.add(item);
		}
		
		public synchronized String getNextHost()
		{
			String host = null;
			ListIterator<DNSRecord> itr = this.items.listIterator();
			
			int n = 0;
			// Skips the hosts already returned; with index 2 the third entry is returned next, and
			// null once the list is used up.
			while (itr.hasNext() && n < this.index) {
				itr.next(); n++;
			}
			
			if (itr.hasNext()) {
				index++;
				host = itr.next().getHost();
			}
			
			return host;
		}
		
		public synchronized void sort()
		{
			// Collections.sort is stable, so entries with equal priority and weight keep their
			// lookup order.
			Collections.sort(this.items);
		}
		
		public void reset()
		{
			index = 0;
		}
	}
	
	public enum ProtocolType
	{
		UDP,
		TCP
	}
}
