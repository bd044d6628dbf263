/*
 * Both callbacks run on the resolver's worker thread, not the caller's.
 */
package org.lansavel.voip.network;

public interface DNSResolverListener {

	void onResolverError(String msg);

	void onResolverResult(DNSResolver.DNSContainer answers);

}
