package com.belvenix.naming;

import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * DNS look-ups through the JDK's JNDI DNS provider.
 */
public class DNS {

    /**
     * Maps each MX preference to the list of mail hosts with that preference, for a comma-separated
     * list of names. A name without MX records (a plain host or an IP address) is taken as a host
     * itself, with preference 0. Returns an empty map for null.
     */
    public static Map mxMapForList(String domains) {
        // TreeMap keeps the Integer preferences in ascending order, so iterating the result gives
        // the lowest preference value first.
        Map mxMap = new TreeMap();
        for (Iterator i = DataTools.commaSeparatedStringToList(domains).iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            boolean found = false;
            // A name of only digits and dots (an IPv4 address) or one with a colon (an IPv6
            // address) is not queried and falls through to preference 0.
            if (!name.matches("[0-9.]+|.*:.*")) {
                try {
                    Hashtable env = new Hashtable();
                    env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
                    env.put("com.sun.jndi.dns.timeout.initial", "1000");
                    env.put("com.sun.jndi.dns.timeout.retries", "1");
                    InitialDirContext ctx = new InitialDirContext(env);
                    Attribute mx = ctx.getAttributes(name, new String[] {"MX"}).get("MX");
                    ctx.close();
                    if (mx != null) {
                        for (NamingEnumeration e = mx.getAll(); e.hasMore(); ) {
                            // each record reads "<preference> <host>."
                            String[] record = e.next().toString().trim().split("\\s+");
                            // The trailing dot of the record's host is dropped, e.g. "10
                            // mx.example.org." gives preference 10 and host "mx.example.org".
                            String host = record[1].endsWith(".") ? record[1].substring(0, record[1].length() - 1) : record[1];
                            addHost(mxMap, Integer.valueOf(record[0]), host);
                            found = true;
                        }
                    }
                } catch (NamingException e) {
                    // no MX records: use the name as a host
                }
            }
            // Also reached when the query fails or returns no MX attribute.
            if (!found) addHost(mxMap, Integer.valueOf(0), name);
        }
        return mxMap;
    }

    /**
     * Hosts that share a preference keep the order in which they were added.
     */
    private static void addHost(Map mxMap, Integer preference, String host) {
        List hosts = (List) mxMap.get(preference);
        if (hosts == null) {
            hosts = new ArrayList();
            mxMap.put(preference, hosts);
        }
        hosts.add(host);
    }

}
