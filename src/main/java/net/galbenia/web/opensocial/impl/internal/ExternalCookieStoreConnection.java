/*
 * Implements the managed client connection interface with no behaviour. Every send, receive, open,
 * tunnel and lifecycle method does nothing, and each query returns false, zero or null, except
 * isSecure, which returns true. ExternalCookieStore creates one connection per store and places it
 * in its context as the current connection, so the cookie interceptors that look up the connection
 * find one that reports itself secure. Nothing here opens a socket or carries data.
 */
package net.galbenia.web.opensocial.impl.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Inert connection placed in the cookie context so the cookie interceptors
 * treat the target as a secure connection.
 */
class ExternalCookieStoreConnection implements ManagedClientConnection {

            /**
             * The cookie store whose context holds this connection.
             */
            final FrontingAppOAuthConsumerService.ExternalCookieStore store;

            ExternalCookieStoreConnection(final FrontingAppOAuthConsumerService.ExternalCookieStore store) {
                this.store = store;
            }

            public boolean isResponseAvailable(final int timeout) throws IOException {
                return false;
            }

            public void sendRequestHeader(final HttpRequest request) throws HttpException, IOException {
            }

            public void sendRequestEntity(final HttpEntityEnclosingRequest request) throws HttpException, IOException {
            }

            /**
             * Returns null rather than a response, because no request is ever sent over this
             * connection.
             */
            public HttpResponse receiveResponseHeader() throws HttpException, IOException {
                return null;
            }

            public void receiveResponseEntity(final HttpResponse response) throws HttpException, IOException {
            }

            public void flush() throws IOException {
            }

            public void close() throws IOException {
            }

            /**
             * Reports the connection as closed; the object stands only for connection properties,
             * not for a live link.
             */
            public boolean isOpen() {
                return false;
            }

            public boolean isStale() {
                return false;
            }

            public void setSocketTimeout(final int timeout) {
            }

            /**
             * Always zero, because setSocketTimeout discards its argument.
             */
            public int getSocketTimeout() {
                return 0;
            }

            public void shutdown() throws IOException {
            }

            public HttpConnectionMetrics getMetrics() {
                return null;
            }

            public InetAddress getLocalAddress() {
                return null;
            }

            public int getLocalPort() {
                return 0;
            }

            public InetAddress getRemoteAddress() {
                return null;
            }

            public int getRemotePort() {
                return 0;
            }

            /**
             * Releasing does nothing because no pooled resource stands behind this object.
             */
            public void releaseConnection() throws IOException {

            }

            public void abortConnection() throws IOException {

            }

            /**
             * The only method that returns a non-default value: true lets cookies marked secure be
             * matched and sent as if the link were HTTPS.
             */
            public boolean isSecure() {
                return true;
            }

            /**
             * No route is given; the target host comes from the target-host attribute that
             * ExternalCookieStore puts in the context.
             */
            public HttpRoute getRoute() {
                return null;
            }

            public SSLSession getSSLSession() {
                return null;
            }

            public void open(HttpRoute route, HttpContext context, HttpParams params) throws IOException {

            }

            public void tunnelTarget(boolean secure, HttpParams params) throws IOException {

            }

            public void tunnelProxy(HttpHost next, boolean secure, HttpParams params) throws IOException {

            }

            public void layerProtocol(HttpContext context, HttpParams params) throws IOException {

            }

            public void markReusable() {

            }

            public void unmarkReusable() {

            }

            /**
             * Never reusable; markReusable and unmarkReusable change nothing.
             */
            public boolean isMarkedReusable() {
                return false;
            }

            public void setState(Object state) {

            }

            /**
             * State passed to setState is not kept, so this always returns null.
             */
            public Object getState() {
                return null;
            }

            public void setIdleDuration(long duration, TimeUnit unit) {

            }
        }
