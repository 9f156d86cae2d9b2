// Stand-in for the form platform's URL service: the address of this host.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.bos.url.domain", "http://localhost:8080/ierp");
    }
}
