/*
 * Lists the triage issue codes, each with a human-readable description, and CheckResult carries
 * one of them as its issueCode. Codes fall into families by prefix, such as WiFi association,
 * DHCP, DNS, captive portal, HTTP/HTTPS, Telnet and service reachability, and many families come
 * in INTERNAL_ and EXTERNAL_ pairs that differ only in the name. Because several constants share
 * the same description text, the constant name, not the description, is what tells two codes
 * apart.
 */
package com.cyletra.cape_sdk.testing.triage

/**
 * description is a var, and each enum constant is a single instance for the whole process, so
 * assigning it changes the text that every holder of that constant sees. valueOf matches the
 * constant name exactly, e.g. valueOf("LOW_RSSI") works but valueOf("low_rssi") throws
 * IllegalArgumentException.
 */
enum class IssueCode(var description: String) {
    /**
     * Signal and bit-rate codes: LOW_BITRATE covers the link as a whole, while LOW_TX_BITRATE and
     * LOW_RX_BITRATE separate the transmit and receive directions.
     */
    LOW_RSSI("Low signal strength detected"),
    LOW_BITRATE("Connection to the AP has a low bit rate"),
    LOW_TX_BITRATE("Connection to the AP has a low transmit bit rate"),
    LOW_RX_BITRATE("Connection to the AP has a low receive bit rate"),
    /**
     * The DHCP and DNS response-time codes describe slowness only; outright failures have their
     * own DHCP_ and DNS_ codes further down.
     */
    HIGH_DHCP_RESPONSE_TIME("DHCP is taking longer than expected to provide an IP address"),
    HIGH_DNS_RESPONSE_TIME("DNS lookups are taking longer than expected"),
    /**
     * The loss and latency codes for external services have internal counterparts in
     * INTERNAL_HIGH_LOSS and INTERNAL_HIGH_LATENCY, and jitter is covered for both sides as well.
     */
    EXTERNAL_HIGH_LOSS("High packet loss detected for an external service"),
    EXTERNAL_HIGH_LATENCY("High latency detected for an external service"),
    INTERNATIONAL_CONNECTIVITY_DOWN("There is no international connectivity"),
    LOCAL_CONNECTIVITY_DOWN("There is no connectivity/peering outside of the local network"),
    /**
     * DNS_FAILURE means a server answers badly, while DNS_UNREACHABLE means no server answers;
     * PRIMARY_DNS_FAILURE and SECONDARY_DNS_FAILURE later split the first case by server.
     */
    DNS_FAILURE("A DNS server can be reached, but is not returning a reasonable response"),
    DNS_UNREACHABLE("The DNS servers can not be reached"),
    NO_CONNECTIVITY("There is no connectivity outside of the gateway"),
    GATEWAY_UNREACHABLE("The gateway is not responding"),
    WIFI_NOT_ASSOCIATED("The wireless interface is not associated to any AP/SSID"),
    /**
     * DHCP_FAILURE and DHCP_NO_OFFERS carry word-for-word the same description, so a description
     * alone cannot say which of the two was raised.
     */
    DHCP_FAILURE("Could not contact, or did not receive an IP from the DHCP server within a standard timeout period"),
    DHCP_NO_OFFERS("Could not contact, or did not receive an IP from the DHCP server within a standard timeout period"),
    DHCP_NO_GATEWAY("No configured gateway"),
    DHCP_NO_ROUTERS("No routers in DHCP lease data"),
    /**
     * The SSID and BSSID codes separate a network that is absent altogether from one that is
     * present but not in the configured band, or a BSSID that broadcasts a different SSID.
     */
    WIFI_SSID_MISSING("The WiFi SSID is missing"),
    WIFI_SSID_MISSING_IN_BAND("The WiFi SSID is present but is missing in the band you configured"),
    WIFI_BSSID_MISSING("The WiFi BSSID is missing"),
    WIFI_BSSID_MISSING_IN_BAND("The WiFi BSSID is present but is missing in the band you configured"),
    WIFI_BSSID_INCORRECT_SSID("The WiFi BSSID is present but not broadcasting the configured SSID"),
    /**
     * Each CAPTIVE_PORTAL_HTTP_ code is tied to the one status code in its name; any other bad
     * status falls under CAPTIVE_PORTAL_BAD_STATUS_CODE.
     */
    CAPTIVE_PORTAL_HTTP_404("The server returned an HTTP 404 Not Found status code"),
    CAPTIVE_PORTAL_HTTP_403("The server returned an HTTP 403 Forbidden status code"),
    CAPTIVE_PORTAL_HTTP_500("The server returned an HTTP 500 Internal Error status code"),
    CAPTIVE_PORTAL_HTTP_503("The server returned an HTTP 503 Server Unavailable status code"),
    CAPTIVE_PORTAL_HTTP_504("The server returned an HTTP 504 Gateway Timeout status code"),
    CAPTIVE_PORTAL_LOGIN_FAILED("Captive portal login failed with the provided username and password"),
    CAPTIVE_PORTAL_WRONG_NET("Captive portal page reports that device is not connected to a hotspot within the operator network"),
    CAPTIVE_PORTAL_NO_REDIRECT("Not redirected to the captive portal page when unauthenticated and accessing an external URL"),
    CAPTIVE_PORTAL_CONNECTION_FAILED("Could not establish a connection to the target"),
    CAPTIVE_PORTAL_INCORRECT_PAGE("An unrecognized page was loaded by a captive portal authentication test"),
    CAPTIVE_PORTAL_TIMEOUT("An timeout occurred whilst loading the captive portal authentication page"),
    CAPTIVE_PORTAL_LIMIT_REACHED("Captive portal account has hit a bandwidth or time limit"),
    CAPTIVE_PORTAL_BAD_STATUS_CODE("A bad HTTP status code was encountered during a captive portal test"),
    CAPTIVE_PORTAL_UNKNOWN_PAGE("Unknown page encountered during captive portal process"),
    CAPTIVE_PORTAL_TOO_MANY_REDIRECTS("Too many redirects encountered during captive portal process"),
    RSSI_DROP("RSSI has decreased significantly"),
    INTERNAL_HIGH_LOSS("High packet loss detected for an internal service"),
    INTERNAL_HIGH_LATENCY("High latency detected for an internal service"),
    INTERNAL_HIGH_JITTER("High jitter detected for an internal service"),
    EXTERNAL_HIGH_JITTER("High jitter detected for an external service"),
    WIFI_ASSOCIATION_FAILED("WiFi interface failed to associate to AP"),
    UNEXPECTED_CAPTIVE_PORTAL("No connectivity - unexpected captive portal or proxy detected"),
    CAPTIVE_PORTAL_NOT_AUTHENTICATED("No connectivity - not authenticated with captive portal"),
    /**
     * SENSOR_OFFLINE and the _UNTESTED codes that follow describe checks that were not run because
     * the sensor is offline, not checks that ran and failed.
     */
    SENSOR_OFFLINE("Sensor is offline"),
    SSID_UNTESTED("SSID could not be tested - sensor is offline"),
    INTERNAL_SERVICE_UNTESTED("Internal service could not be tested - sensor is offline"),
    EXTERNAL_SERVICE_UNTESTED("External service could not be tested - sensor is offline"),
    DHCP_SERVER_UNTESTED("DHCP server could not be tested - sensor is offline"),
    DNS_SERVER_UNTESTED("DNS server could not be tested - sensor is offline"),
    POWER_OUTAGE("Sensor has lost power"),
    INTERNAL_SERVICE_DNS_FAILURE("DNS lookup failed for an internal service"),
    EXTERNAL_SERVICE_DNS_FAILURE("DNS lookup failed for an external service"),
    SSID_CASE_INCORRECT("The case of the SSID is incorrect"),
    INTERNAL_SERVICE_UNAVAILABLE("Internal service is unavailable"),
    EXTERNAL_SERVICE_UNAVAILABLE("External service is unavailable"),
    INTERNAL_SERVICE_TCP_PING_FAILED("Internal service TCP ping failed"),
    INTERNAL_SERVICE_ICMP_PING_FAILED("Internal service ICMP ping failed"),
    EXTERNAL_SERVICE_TCP_PING_FAILED("External service TCP ping failed"),
    EXTERNAL_SERVICE_ICMP_PING_FAILED("External service ICMP ping failed"),
    WIFI_AUTHENTICATION_FAILED("WiFi interface failed to authenticate with AP"),
    UNKNOWN_CAPTIVE_PORTAL_FAILURE("Captive portal failure"),
    CAPTIVE_PORTAL_LANDING_INACCESSIBLE("Captive portal landing page inaccessible"),
    CAPTIVE_PORTAL_INCORRECT_REDIRECT("Captive portal redirect incorrect"),
    CAPTIVE_PORTAL_REDIRECT_CONN("Captive portal redirect connection failed"),
    CAPTIVE_PORTAL_LOGIN_CONN("Captive portal login connection failed"),
    CAPTIVE_PORTAL_LOGOUT_CONN("Captive portal logout connection failed"),
    /**
     * The HTTP and HTTPS blocks repeat one set of failure kinds for INTERNAL_ and EXTERNAL_
     * targets, and paired entries such as INTERNAL_HTTP_TIMEOUT and EXTERNAL_HTTP_TIMEOUT have
     * identical descriptions. Only the HTTP blocks include a REDIRECT_SSL_ERROR case.
     */
    INTERNAL_HTTP_GENERIC_ERROR("Unknown internal HTTP error"),
    INTERNAL_HTTP_TIMEOUT("HTTP timeout"),
    INTERNAL_HTTP_SERVICE_NOT_KNOWN("HTTP service not known"),
    INTERNAL_HTTP_CONNECTION_ERROR("HTTP connection error"),
    INTERNAL_HTTP_TOO_MANY_REDIRECTS("Too many HTTP redirects"),
    INTERNAL_HTTP_STATUS_CODE_ERROR("Unexpected HTTP status code"),
    INTERNAL_HTTP_UNKNOWN_ERROR("Unknown HTTP error"),
    INTERNAL_HTTP_REDIRECT_SSL_ERROR("SSL error after HTTP redirected to HTTPS"),
    EXTERNAL_HTTP_GENERIC_ERROR("Unknown external HTTP error"),
    EXTERNAL_HTTP_TIMEOUT("HTTP timeout"),
    EXTERNAL_HTTP_SERVICE_NOT_KNOWN("HTTP service not known"),
    EXTERNAL_HTTP_CONNECTION_ERROR("HTTP connection error"),
    EXTERNAL_HTTP_TOO_MANY_REDIRECTS("Too many HTTP redirects"),
    EXTERNAL_HTTP_STATUS_CODE_ERROR("Unexpected HTTP status code"),
    EXTERNAL_HTTP_UNKNOWN_ERROR("Unknown HTTP error"),
    EXTERNAL_HTTP_REDIRECT_SSL_ERROR("SSL error after HTTP redirected to HTTPS"),
    INTERNAL_HTTPS_GENERIC_ERROR("Unknown internal HTTPS error"),
    INTERNAL_HTTPS_TIMEOUT("HTTPS timeout"),
    INTERNAL_HTTPS_SERVICE_NOT_KNOWN("HTTPS service not known"),
    INTERNAL_HTTPS_CONNECTION_ERROR("HTTPS connection error"),
    INTERNAL_HTTPS_TOO_MANY_REDIRECTS("Too many HTTPS redirects"),
    INTERNAL_HTTPS_STATUS_CODE_ERROR("Unexpected HTTPS status code"),
    INTERNAL_HTTPS_UNKNOWN_ERROR("Unknown HTTPS error"),
    EXTERNAL_HTTPS_GENERIC_ERROR("Unknown external HTTPS error"),
    EXTERNAL_HTTPS_TIMEOUT("HTTPS timeout"),
    EXTERNAL_HTTPS_SERVICE_NOT_KNOWN("HTTPS service not known"),
    EXTERNAL_HTTPS_CONNECTION_ERROR("HTTPS connection error"),
    EXTERNAL_HTTPS_TOO_MANY_REDIRECTS("Too many HTTPS redirects"),
    EXTERNAL_HTTPS_STATUS_CODE_ERROR("Unexpected HTTPS status code"),
    EXTERNAL_HTTPS_UNKNOWN_ERROR("Unknown HTTPS error"),
    PRIMARY_DNS_FAILURE("A primary DNS server can be reached, but is not returning a reasonable response"),
    SECONDARY_DNS_FAILURE("A secondary DNS server can be reached, but is not returning a reasonable response"),
    /**
     * INTERNAL_SSL_ERROR, EXTERNAL_SSL_ERROR and SLACK_API_SSL_ERROR all read just "SSL error", so
     * the text alone does not show which side failed.
     */
    INTERNAL_SSL_ERROR("SSL error"),
    EXTERNAL_SSL_ERROR("SSL error"),
    CAPTIVE_PORTAL_NO_CONN_AFTER("No connectivity past captive portal"),
    /**
     * The three DNS_NO_ANSWERS codes share one description, as do CAPTIVE_PORTAL_NO_CONN_AFTER and
     * NO_CONNECTIVITY_PAST_PORTAL below; only the code names stay distinct.
     */
    INTERNAL_DNS_NO_ANSWERS("Unable to resolve hostname"),
    EXTERNAL_DNS_NO_ANSWERS("Unable to resolve hostname"),
    DNS_NO_ANSWERS("Unable to resolve hostname"),
    NO_CONNECTIVITY_PAST_PORTAL("No connectivity past captive portal"),
    /**
     * The WiFi security codes distinguish a 4-way handshake failure from 802.1X failures, which
     * are further split into bad credentials, timeout and an unknown CA.
     */
    WIFI_4WAY_HANDSHAKE_FAILED("WiFi 4-Way Handshake failed - pre-shared key may be incorrect"),
    HIGH_RETRY_RATE("High retry rate detected"),
    HIGH_CHANNEL_UTILISATION("High channel utilisation detected"),
    WIFI_8021X_AUTHENTICATION_FAILED("WiFi 802.1X authentication failed - credentials may be incorrect"),
    WIFI_8021X_AUTHENTICATION_TIMEOUT("WiFi 802.1X authentication timed out"),
    WIFI_8021X_AUTHENTICATION_UNKNOWN_CA("WiFi 802.1X authentication failed due to unknown CA"),
    NO_NAMESERVERS_IN_LEASE("No nameservers in lease"),
    BAD_SKYPE("Bad Skype experience"),
    /**
     * This code reports a finding from an AP scan, the same BSSID seen on several channels at
     * once, rather than a failed connection test.
     */
    AP_SCAN_BSSID_IN_MULTIPLE_CHANNELS("Possible rogue AP detected: the same BSSID is present simultaneously in multiple channels."),
    NO_ETHERNET_CARRIER("Ethernet carrier is not present"),
    /**
     * The Telnet codes come in INTERNAL_ and EXTERNAL_ sets of four; only
     * EXTERNAL_TELNET_PROMPT_NOT_FOUND adds the test name to its text, so that pair's descriptions
     * differ.
     */
    INTERNAL_TELNET_SOCKET_EOF_ERROR("Telnet socket closed or has no data available for reading"),
    INTERNAL_TELNET_CONNECTION_ERROR("Unable to connect to telnet service"),
    INTERNAL_TELNET_PROMPT_NOT_FOUND("Prompt text not found"),
    INTERNAL_TELNET_SOCKET_TIMEOUT_ERROR("Timeout occured while connecting to Telnet server"),
    EXTERNAL_TELNET_SOCKET_EOF_ERROR("Telnet socket closed or has no data available for reading"),
    EXTERNAL_TELNET_CONNECTION_ERROR("Unable to connect to telnet service"),
    EXTERNAL_TELNET_PROMPT_NOT_FOUND("Prompt text not found while running Telnet Test"),
    EXTERNAL_TELNET_SOCKET_TIMEOUT_ERROR("Timeout occured while connecting to Telnet server"),
    /**
     * The load-time, MOS and elapsed-time codes report results that came back but were worse than
     * expected, not connections that failed.
     */
    HIGH_CAPTIVE_PORTAL_LOAD_TIME("High captive portal load time detected"),
    LOW_INTERNAL_VOIP_MOS("Low internal VoIP MOS detected"),
    LOW_EXTERNAL_VOIP_MOS("Low external VoIP MOS detected"),
    HIGH_EXTERNAL_TELNET_ELAPSED_TIME("High external Telnet elapsed time detected"),
    HIGH_INTERNAL_TELNET_ELAPSED_TIME("High internal Telnet elapsed time detected"),
    /**
     * The API codes here separate timeout, server error, rate limit, missing token, SSL and login
     * failures, plus two RTM pong cases.
     */
    SLACK_API_TIMEOUT("Connection to Slack API timed out"),
    SLACK_API_FATAL_ERROR("Slack API internal server error"),
    SLACK_API_UNKNOWN_ERROR("Slack API responded with an unexpected error"),
    SLACK_API_RATE_LIMIT_ERROR("Slack API rate limit exceeded"),
    SLACK_RTM_API_PONG_NOT_FOUND("Slack RTM API: Pong response not found"),
    SLACK_API_TOKEN_REQUIRED("Slack API token is required"),
    SLACK_API_SSL_ERROR("SSL error"),
    SLACK_API_LOGIN_ERROR("Slack login failed with the specified token"),
    /**
     * The SPEEDTEST_ codes apply when a web page loads but the speed test itself does not
     * complete.
     */
    SPEEDTEST_CONNECTION_ERROR("Web page loads but speed test servers are unreachable"),
    SPEEDTEST_UNKNOWN_ERROR("Web page loads but speed test failed"),
    SLACK_RTM_API_PONG_TIMEOUT("Operation on Slack RTM API timed out"),
    ZEBRA_ROAM_FAILED("Roam failed"),
    ZEBRA_ROAM_WARNING("Roam warning"),
    ZEBRA_VOICE_CALL_FAILED("Voice call failed"),
    ZEBRA_VOICE_CALL_WARNING("Voice call warning"),
    /**
     * NULL is an ordinary constant whose description is the text "null". It is not Kotlin null,
     * and CheckResult.issueCode can also hold a real null, so code that reads issue codes has two
     * empty-like cases to handle.
     */
    NULL("null");
}
