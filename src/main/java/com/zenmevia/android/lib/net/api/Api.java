/*
 * Sends JSON API requests over HTTP POST and turns the JSON replies into typed response objects.
 * request first picks or authenticates an auth handler for AuthRequest instances and adds the
 * token and API key. It then marshals the request, gzips larger bodies and posts them with a
 * User-Agent from getUserAgent, retrying when no status code is read. A 200 reply is decompressed
 * as its Content-Encoding says, read fully by getJsonResponseFromStream and unmarshalled. Auth
 * failures, transport errors and other replies become a fresh response object holding only an
 * error code, built by getResponseFromError.
 */
package com.zenmevia.android.lib.net.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TimingLogger;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.auth.ApiAuthHandler;
import com.zenmevia.api.domain.AuthRequest;
import com.zenmevia.api.domain.Request;
import com.zenmevia.api.domain.Response;

import de.pribluda.android.jsonmarshaller.JSONMarshaller;
import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    private static Logger logger = Logger.getLogger(Api.class);

    /**
     * Lazily built, device-specific part of the user agent; it is computed once and reused, while
     * the network part is rebuilt on every call.
     */
    private static String userAgent;
    
    /**
     * Request bodies are always compressed with gzip when large enough; the DEFLATE branch below
     * runs only if this constant is changed.
     */
    private static final Encoding OUTPUT_ENCODING = Encoding.GZIP;

    private enum Encoding {
        GZIP, DEFLATE
    }
    
    /**
     * Reads the whole stream line by line into one string, closes the stream in every case, logs
     * the raw text at debug level and parses it as a single JSON object. An empty or non-JSON body
     * makes the JSONObject constructor throw JSONException, which request catches.
     */
    private static JSONObject getJsonResponseFromStream(String path, InputStream inputStream) throws JSONException {
        JSONObject jsonResponse;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder raw = new StringBuilder();
        String line;

        try {
            // readLine strips line endings, so a newline is put back after each line; JSON parsing
            // ignores these.
            while ((line = reader.readLine()) != null) {
                raw.append(line).append("\n");
            }
        }
        catch (IOException e) {
            // A read error is only logged; parsing then goes on with whatever text was read so
            // far, which usually fails with JSONException.
            logger.error("read response failed: ", e);
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                logger.error("input stream couldn't be closed: ", e);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("api response (" + path + "): " + raw.toString());
        }

        jsonResponse = new JSONObject(raw.toString());

        return jsonResponse;
    }

    /**
     * Creates an empty response through the class's public no-argument constructor and sets only
     * its error code. If the class cannot be instantiated, or is not a Response, the exception is
     * swallowed and null is returned, so callers of request may get null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getResponseFromError(Class<T> clazz, int errorCode) {
        T response = null;

        try {
            // use cast hack to forward error code
            response = (T) clazz.newInstance();
            ((Response) response).setErrorCode(errorCode);
        }
        catch (Exception e) {
            // ignore
        }

        return response;
    }

    /**
     * Builds "name/version, Android release, model Build/id" once, then appends the operator name
     * and active network type on each call. For example, app name "Foo", version "1.2", an empty
     * release, model "X1" and build id "AB12" give "Foo/1.2, Android 1.0, X1 Build/AB12", then ",
     * Operator, MOBILE/EDGE" when on a mobile network.
     */
    public static String getUserAgent() {
        // build user agent from application version, android version and
        // device model
        if (userAgent == null) {
            StringBuilder userAgentBuilder = new StringBuilder();
            userAgentBuilder.append(App.getContext().getString(R.string.application_name));
            userAgentBuilder.append("/");
            userAgentBuilder.append(App.getVersionName());
            userAgentBuilder.append(", Android ");

            String version = Build.VERSION.RELEASE;
            // An empty release string is replaced by a fixed version so the "Android" token is
            // never left bare.
            if (version.length() == 0) {
                version = "1.0";
            }
            userAgentBuilder.append(version);

            String model = Build.MODEL;
            String id = Build.ID;
            // The build id is only added after a model; with an empty model neither appears.
            if (model.length() > 0) {
                userAgentBuilder.append(", ");
                userAgentBuilder.append(model);

                if (id.length() > 0) {
                    userAgentBuilder.append(" Build/");
                    userAgentBuilder.append(id);
                }
            }

            // Removes every character that is not a word character, space, slash, dot or comma, so
            // a name such as "Foo-Beta (x)" becomes "FooBeta x".
            userAgent = userAgentBuilder.toString().replaceAll("[^\\w /\\.,]", "");
        }
        
        // append network related detail to user agent
        TelephonyManager telephonyManager = (TelephonyManager) App.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        StringBuilder networkBuilder = new StringBuilder();
        // The operator name is appended even when empty, which leaves a trailing ", ".
        networkBuilder.append(", ").append(telephonyManager.getNetworkOperatorName());
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            String networkType = networkInfo.getTypeName();
            String networkSubtype = networkInfo.getSubtypeName();
            if (networkType != null && networkType.length() > 0) {
                networkBuilder.append(", ").append(networkType);
                // The subtype (for example a radio technology name) is only added for mobile
                // networks; for other networks just the type name appears.
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE 
                  && networkSubtype != null && networkSubtype.length() > 0) {
                      networkBuilder.append("/").append(networkSubtype);
                }
            }
        }
        
        // cached user agent plus current network details
        String userAgentOverride = userAgent + networkBuilder.toString().replaceAll("[^\\w /\\.,]", "");

        return userAgentOverride;
    }

    /**
     * Public entry point; always runs the full flow with the flag set to false.
     */
    public static <T extends Response> T request(String path, Request request, Class<T> clazz) {
      return request(path, request, clazz, false);
    }
    
    /**
     * Returns the parsed response on HTTP 200 with a non-empty body; otherwise returns an
     * error-only response from getResponseFromError, which may be null. Auth handlers may be
     * called to authenticate over the network before the request is sent.
     */
    private static <T extends Response> T request(String path, Request request, Class<T> clazz, boolean ignoreAuthRequest) {
        ApiAuthHandler handler = null;

        // authenticate first
        if (request instanceof AuthRequest) {
            // An already authenticated handler is preferred, in the order App returns them, so no
            // new login is made when one exists.
            for (ApiAuthHandler authHandler : App.getApiAuthHandlers()) {
                if (authHandler.isAuthenticated()) {
                    handler = authHandler;
                    break;
                }
            }
            // Each handler with credentials is tried in order and the first that returns 0 wins.
            // If none has credentials, code 101 is returned; otherwise the code from the last
            // failing handler is kept. For example, handler A failing with 5 and handler B with no
            // credentials returns 5.
            if (handler == null) {
                int errorCode = 101;
                for (ApiAuthHandler authHandler : App.getApiAuthHandlers()) {
                    if (authHandler.hasCredentials()) {
                        errorCode = authHandler.authenticate();
                        if (errorCode == 0) {
                            handler = authHandler;
                            break;
                        }
                    }
                }
                if (errorCode != 0) {
                    return getResponseFromError(clazz, errorCode);
                }
            }

            ((AuthRequest) request).setAuthToken(handler.getAuthToken());
        }
        
        // The API key is set on every request, authenticated or not.
        request.setApiKey(App.getContext().getString(R.string.api_key));
        
        HttpURLConnection urlConnection = null;
        int responseCode = -1;
        try {
            // Timing splits are only recorded and dumped when logcat output is enabled.
            TimingLogger timings = null;
            if (App.isLogcatEnabled()) {
               timings = new TimingLogger("mysms", "api request (url connection): " + request.getClass().getName());
            }
            
            // create connection
            URL apiUrl = new URL(App.getContext().getString(R.string.api_url) + path);
            // noTries counts attempts that got no status code; noExceptionTries counts socket
            // timeouts. The loop ends on the first status code read, after 10 consecutive empty
            // attempts, or after 2 timeouts.
            int noTries = 0;
            int noExceptionTries = 0;
            while (noTries < 10 && noExceptionTries < 2) {
                try {
                    // A new connection is opened and the body re-marshalled and re-sent on every
                    // attempt, because a used HttpURLConnection cannot be reused.
                    urlConnection = (HttpURLConnection) apiUrl.openConnection();
                    // 15 seconds connection timeout
                    urlConnection.setConnectTimeout(15000);
                    // 60 seconds read timeout
                    urlConnection.setReadTimeout(60000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Encoding", "deflate,gzip");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("User-Agent", getUserAgent());
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    if (timings != null) {
                        timings.addSplit("write to stream");
                    }
            
                    // write json stream
                    String jsonRequest = JSONMarshaller.marshall(request).toString();
                    // Uses the platform default charset; the Content-Type header names no charset.
                    byte[] content = jsonRequest.getBytes();
                    if (logger.isDebugEnabled()) {
                        // The debug copy hides the API key and the values of avatarData and
                        // authToken, so "authToken":"abc" is logged as "authToken":"...".
                        String maskedRequest = jsonRequest.replace(App.getContext().getString(R.string.api_key), "...");
                        maskedRequest = maskedRequest.replaceAll("\"(avatarData|authToken)\":\"[^\"]+", "\"$1\":\"...");
                        logger.debug("api send (" + path + "): " + maskedRequest);
                    }
        
                    OutputStream outputStream = null;
                    OutputStream gzipStream = null;
        
                    Encoding encoding = OUTPUT_ENCODING; 
            
                    // check if compression was turned on
                    if (encoding != null) {
                        // min threshold for compression is approx 200 bytes
                        if (content.length > 200) {
                            long startTime = System.currentTimeMillis();
                            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
                            if (encoding == Encoding.GZIP) {
                                urlConnection.setRequestProperty("Content-Encoding", "gzip");
                                gzipStream = new GZIPOutputStream(byteArrayStream);
                            }
                            else if (encoding == Encoding.DEFLATE) {
                                urlConnection.setRequestProperty("Content-Encoding", "deflate");
                                gzipStream = new DeflaterOutputStream(byteArrayStream);
                            }
                        
                            // The stream must be closed before toByteArray so the gzip trailer is
                            // written; without it the server would receive a truncated body.
                            if (gzipStream != null) {
                                gzipStream.write(content);
                                gzipStream.flush();
                                gzipStream.close();
    
                                // get gzipped data
                                int fullSize = content.length;
                                content = byteArrayStream.toByteArray();
    
                                int compressedSize = content.length;
                                if (logger.isDebugEnabled()) {
                                    // Logs the ratio as a whole percentage: 1000 bytes compressed
                                    // to 250 gives (int)(250f / 1000 * 100f) = 25 %.
                                    logger.debug("content length: " + fullSize + ", encoded: " + compressedSize + " = "
                                            + (int) ((float) compressedSize / fullSize * 100f) + " %");
                                    logger.debug("deflating took: " + (System.currentTimeMillis() - startTime) + " ms");
                                }
                            }
                        }
                    }
        
                    // send request
                    outputStream = urlConnection.getOutputStream();
                    outputStream.write(content);
                    outputStream.flush();
                    outputStream.close();

                    if (timings != null) {
                        timings.addSplit("read from stream");
                    }
            
                    // read response
                    try {
                        // getResponseCode returns -1 when the reply is not valid HTTP, which
                        // leaves the code at -1 and triggers another attempt.
                        responseCode = urlConnection.getResponseCode();
                    }
                    catch(IOException e) {
                        // SSL errors, "Broken pipe" messages and EOF are swallowed so the loop
                        // retries; noTries then counts them toward the limit of 10.
                        if (e instanceof SSLException
                                || (e.getMessage() != null && e.getMessage().contains("Broken pipe"))) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("ssl exception");
                            }
                        } else if (e instanceof EOFException) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("eof exception");
                            }
                        } else {
                          // A SocketTimeoutException is an IOException, so it is rethrown here and
                          // handled by the timeout catch below; other errors leave the loop for
                          // the outer catch.
                          throw e;
                        }
                    }
            
                    // Any real status code, including error statuses, ends the retries; only 200
                    // is parsed below.
                    if (responseCode != -1) {
                        break;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("retry request because of android https bug");
                    }
    
                    noTries++;
                }
                catch(SocketTimeoutException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("retry request because of socket timeout");
                    }

                    // reset retry counts if timeout occurs
                    noExceptionTries++;
                    // A timeout restarts the count of empty attempts, so two timeouts can allow up
                    // to 30 attempts in all.
                    noTries = 0;
                }
            }

            // If every attempt failed, responseCode is still -1 here and the warning branch below
            // runs.
            int responseLength = urlConnection.getContentLength();
            String encodingResponse = urlConnection.getContentEncoding();

            if (logger.isDebugEnabled()) {
                logger.debug("response code: " + responseCode + ", length: " + responseLength + ", encoding: "
                        + encodingResponse);
            }

            // A content length of -1 means the length is unknown, and such replies are still read;
            // only an explicit length of 0 is skipped.
            if (responseCode == HttpURLConnection.HTTP_OK && responseLength != 0) {
                T respone;

                InputStream usedInputStream;
                // The reply is decompressed as its Content-Encoding header says, compared
                // case-insensitively; any other value is read as plain text.
                if ("deflate".equalsIgnoreCase(encodingResponse)) {
                    usedInputStream = new InflaterInputStream(urlConnection.getInputStream());
                }
                else if ("gzip".equalsIgnoreCase(encodingResponse)) {
                    usedInputStream = new GZIPInputStream(urlConnection.getInputStream());
                }
                else {
                    usedInputStream = urlConnection.getInputStream();
                }

                // JSONException from parsing and any unmarshalling exception fall through to the
                // catches below.
                respone = JSONUnmarshaller.unmarshall(getJsonResponseFromStream(path, usedInputStream), clazz);
                
                int errorCode = respone.getErrorCode();
                
                // invalidate auth token if it was rejected
                if ((errorCode == 100 || errorCode == 107) && handler != null) {
                    handler.invalidateAuthToken();
                }
                
                if (timings != null) {
                    timings.addSplit("got response from stream");
                    timings.dumpToLog();
                }
                
                return respone;
            }
            else {
                // Non-200 replies, empty bodies and exhausted retries are only logged; the method
                // then falls through to the error response after the finally block.
                logger.warn("got response " + responseCode + " with length " + responseLength + " for "
                        + urlConnection.getURL());
            }
        }
        catch (JSONException e) {
            logger.error("request couldn't be parsed: ", e);
        }
        catch (IOException e) {
            logger.error("request failed: ", e);
        }
        catch (Exception e) {
            // Catches everything else, including marshalling failures, so request itself does not
            // throw checked exceptions.
            logger.error("request couldn't be marshalled: ", e);
        }
        finally {
            // The connection is disconnected on every path, including the successful return above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // use cast hack to forward error
        return getResponseFromError(clazz, 99);
    }

}
