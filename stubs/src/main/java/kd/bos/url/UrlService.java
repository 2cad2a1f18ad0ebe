/* Stand-in of the host platform's URL service (kd.bos API): bases from the settings, this machine by default. */
package kd.bos.url;

import standin.Store;

public class UrlService {
    public static String getDomainContextUrl() {
        return String.valueOf(Store.setting("domainUrl", "http://localhost:8080/ierp"));
    }

    public static String getImageFullUrl(String path) {
        return Store.setting("imageUrl", getDomainContextUrl() + "/attachment/download.do?path=") + path;
    }
}
