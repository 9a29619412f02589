// Stand-in for Jetty 4.2's optional extra org.mortbay.http.ibmjsse.IbmJsseListener (SSL through
// IBM's JSSE provider on IBM JVMs), which is in no Jetty core jar: it listens with the standard
// JSSE of Jetty 4.2.27's SunJsseListener (keystore, passwords and key manager as there).
package org.mortbay.http.ibmjsse;

import org.mortbay.http.SunJsseListener;

public class IbmJsseListener extends SunJsseListener {
    public IbmJsseListener() {
    }
}
