/*
 * Wraps MMS and SMS platform calls whose availability differs between platform builds, mostly by
 * finding constructors, methods and fields through reflection and falling back to the public API
 * when that fails. The PDU header accessors look up their target method once, keep it in a static
 * field, and turn every failure into an MmsException, so callers handle one exception type. The
 * SMS helpers instead log and fall back to SmsMessage or SmsManager. requestRouteToHostAddress
 * answers false on failure. The cached Method lookups are the only state.
 */
package com.zenmevia.android.lib.util;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;

import java.io.InputStream;
import java.net.InetAddress;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CompatUtil {

    private final static Logger logger = Logger.getLogger(CompatUtil.class);

    /**
     * Filled by the matching getter on its first call and reused afterwards, so later calls skip
     * both the lookup and the setAccessible step.
     */
    private static Method getPduHeadersMethod;
    private static Method getEncodedStringValuesMethod;
    private static Method getEncodedStringValueMethod;
    private static Method getOctetMethod;
    private static Method getLongIntegerMethod;
    private static Method getTextStringMethod;

    /**
     * static factory for PduParser using whichever constructor is available
     * @param bytes
     * @return
     */
    public static PduParser getPduParser(final byte[] bytes) {
        // Stays null unless a matching constructor is found and invoked successfully; otherwise
        // the direct constructor call below runs.
        PduParser result = null;

        try {
            Class<PduParser> clazz = PduParser.class;
            // Takes the first public constructor, in the order getConstructors returns them, that
            // has either a single byte[] parameter or a byte[] and boolean pair. The boolean is
            // always passed as true. Any failure, including an exception thrown by the constructor
            // itself, is caught and only logged.
            for (Constructor<?> constructor : clazz.getConstructors()) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                if (parameterTypes.length == 1 && parameterTypes[0] == byte[].class) {
                    result = (PduParser) constructor.newInstance(bytes);
                    break;
                } else if (parameterTypes.length == 2 && parameterTypes[0] == byte[].class && parameterTypes[1] == boolean.class) {
                    result = (PduParser) constructor.newInstance(bytes, true);
                    break;
                }
            }

        } catch (Throwable e) {
            logger.warn("unable to find pdu parsers constructor", e);
        }

        if (result == null) {
            // If reflection finds or builds nothing, the byte-array plus boolean constructor is
            // called directly.
            result = new PduParser(bytes, true);
        }

        return result;
    }

    /**
     * Updates the parts of the given message via the persister.
     * @param pduPersister
     * @param uri
     * @param pduBody
     * @param mapByUri
     */
    public static void updateParts(final PduPersister pduPersister, final Uri uri,
            final PduBody pduBody, final HashMap<Uri, InputStream> mapByUri) throws MmsException {
        // Plain delegation with no reflection and no fallback. MmsException from the persister
        // passes straight to the caller.
        pduPersister.updateParts(uri, pduBody, mapByUri);
    }

    /**
     * Asks for a route to the address over the given network type (e.g. MMS over mobile data).
     * The platform call is hidden, so it is found by reflection: requestRouteToHostAddress, else
     * the older requestRouteToHost, which takes an IPv4 address as int. A platform with neither
     * routes by itself, which counts as success.
     */
    public static boolean requestRouteToHostAddress(final ConnectivityManager connectivityManager, final int networkType,
            final InetAddress address) {
        // The outer NoSuchMethodException catch can only be reached from the second lookup,
        // because the inner catch already absorbs a missing requestRouteToHostAddress. Invocation
        // failures, or a null result that cannot be unboxed, land in the generic catch and give
        // false.
        try {
            try {
                Method method = ConnectivityManager.class.getMethod("requestRouteToHostAddress", int.class, InetAddress.class);
                return (Boolean) method.invoke(connectivityManager, networkType, address);
            } catch (NoSuchMethodException e) {
                byte[] bytes = address.getAddress();
                int host = ((bytes[3] & 0xff) << 24) | ((bytes[2] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[0] & 0xff);
                Method method = ConnectivityManager.class.getMethod("requestRouteToHost", int.class, int.class);
                return (Boolean) method.invoke(connectivityManager, networkType, host);
            }
        } catch (NoSuchMethodException e) {
            return true;
        } catch (Exception e) {
            logger.warn("unable to request route to host " + address, e);
            return false;
        }
    }

    // HACK uses reflection api to gain access to internal android classes

    public static PduHeaders getPduHeaders(final GenericPdu genericPdu) throws MmsException {
        // Any exception, including one thrown inside getPduHeaders and wrapped by invoke, becomes
        // an MmsException that carries only the message text, not the original exception.
        PduHeaders result;

        try {
            if (getPduHeadersMethod == null) {
                getPduHeadersMethod = GenericPdu.class.getDeclaredMethod("getPduHeaders");
                getPduHeadersMethod.setAccessible(true);
            }

            result = (PduHeaders) getPduHeadersMethod.invoke(genericPdu);
        } catch (Exception e) {
            throw new MmsException(e.getMessage());
        }

        return result;
    }

    /**
     * Uses the same lookup-once pattern as getPduHeaders and returns the accessor's array for the
     * field unchanged.
     */
    public static EncodedStringValue[] getEncodedStringValues(final PduHeaders pduHeaders, final int field) throws MmsException {
        EncodedStringValue[] result;

        try {
            if (getEncodedStringValuesMethod == null) {
                getEncodedStringValuesMethod = PduHeaders.class.getDeclaredMethod("getEncodedStringValues", int.class);
                getEncodedStringValuesMethod.setAccessible(true);
            }

            result = (EncodedStringValue[]) getEncodedStringValuesMethod.invoke(pduHeaders, field);
        } catch (Exception e) {
            throw new MmsException(e.getMessage());
        }

        return result;
    }

    /**
     * Uses the same lookup-once and wrap-as-MmsException handling as the other header accessors,
     * for a single value.
     */
    public static EncodedStringValue getEncodedStringValue(final PduHeaders pduHeaders, final int field) throws MmsException {
        EncodedStringValue result;

        try {
            if (getEncodedStringValueMethod == null) {
                getEncodedStringValueMethod = PduHeaders.class.getDeclaredMethod("getEncodedStringValue", int.class);
                getEncodedStringValueMethod.setAccessible(true);
            }

            result = (EncodedStringValue) getEncodedStringValueMethod.invoke(pduHeaders, field);
        } catch (Exception e) {
            throw new MmsException(e.getMessage());
        }

        return result;
    }

    public static int getOctet(final PduHeaders pduHeaders, final int field) throws MmsException {
        int result;

        try {
            if (getOctetMethod == null) {
                getOctetMethod = PduHeaders.class.getDeclaredMethod("getOctet", int.class);
                getOctetMethod.setAccessible(true);
            }

            // The reflected call returns a boxed Integer. A null result fails unboxing inside the
            // try and so also surfaces as MmsException.
            result = (Integer) getOctetMethod.invoke(pduHeaders, field);
        } catch (Exception e) {
            throw new MmsException(e.getMessage());
        }

        return result;
    }

    public static long getLongInteger(final PduHeaders pduHeaders, final int field) throws MmsException {
        long result;

        try {
            if (getLongIntegerMethod == null) {
                getLongIntegerMethod = PduHeaders.class.getDeclaredMethod("getLongInteger", int.class);
                getLongIntegerMethod.setAccessible(true);
            }

            // Unboxed from Long, with the same null and failure handling as getOctet.
            result = (Long) getLongIntegerMethod.invoke(pduHeaders, field);
        } catch (Exception e) {
            throw new MmsException(e.getMessage());
        }

        return result;
    }

    public static byte[] getTextString(final PduHeaders pduHeaders, final int field) throws MmsException {
        byte[] result;

        try {
            if (getTextStringMethod == null) {
                getTextStringMethod = PduHeaders.class.getDeclaredMethod("getTextString", int.class);
                getTextStringMethod.setAccessible(true);
            }

            // Returned as the raw byte array, with no charset decoding.
            result = (byte[]) getTextStringMethod.invoke(pduHeaders, field);
        } catch (Exception e) {
            throw new MmsException(e.getMessage());
        }

        return result;
    }

    /**
     * SmsMessage.calculateLength with flag if only 7 bit output is expected
     * @param messageBody
     * @param use7bitOnly
     * @return
     */
    public static int[] calculateLength(final CharSequence messageBody, final boolean use7bitOnly) {
        try {
            // Calls the internal GSM implementation so the use7bitOnly flag reaches it directly.
            // Its result object is then read field by field.
            final Class<?> smsMessageClass = Class.forName("com.android.internal.telephony.gsm.SmsMessage");
            final Method calculateLengthMethod = smsMessageClass.getDeclaredMethod("calculateLength", CharSequence.class, boolean.class);
            final Object calculatedLength = calculateLengthMethod.invoke(null, messageBody, use7bitOnly);

            final Class<?> calculatedLengthClass = calculatedLength.getClass();
            final Field msgCountField = calculatedLengthClass.getDeclaredField("msgCount");
            final Field codeUnitCountField = calculatedLengthClass.getDeclaredField("codeUnitCount");
            final Field codeUnitsRemainingField = calculatedLengthClass.getDeclaredField("codeUnitsRemaining");
            final Field codeUnitSizeField = calculatedLengthClass.getDeclaredField("codeUnitSize");

            // Laid out in the same order as the public SmsMessage.calculateLength array: message
            // count, code units used, code units remaining, code unit size.
            final int[] calculatedLengthArray = new int[] { msgCountField.getInt(calculatedLength), codeUnitCountField.getInt(calculatedLength),
                    codeUnitsRemainingField.getInt(calculatedLength), codeUnitSizeField.getInt(calculatedLength) };

            return calculatedLengthArray;

        } catch (final Exception e) {
            logger.warn("couldn't call calculate length");
        }

        // Reached only after a reflection step fails. The warning carries no exception, so the
        // cause is not logged.
        return SmsMessage.calculateLength(messageBody, use7bitOnly);
    }

    /**
     * SmsMessage.createFromPdu with defined format
     * @param pdu
     * @param smsFormat
     * @return
     */
    public static SmsMessage createFromPdu(final byte[] pdu, final String smsFormat) {
        try {
            // Looked up with getDeclaredMethod on SmsMessage itself, so it resolves only where
            // that class declares a byte[] and String overload.
            final Method createFromPduMethod = SmsMessage.class.getDeclaredMethod("createFromPdu", byte[].class, String.class);
            return (SmsMessage) createFromPduMethod.invoke(null, pdu, smsFormat);
        } catch (final Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("unable to create pdu with format");
            }
        }

        // Fallback without a format argument. The failed lookup is logged only at debug level.
        return SmsMessage.createFromPdu(pdu);
    }

    /**
     * Divides the message via SmsMessage.fragmentText, falling back to SmsManager.divideMessage
     * @param messageBody
     * @return
     */
    public static ArrayList<String> divideMessage(final String messageBody) {
        try {
            final Class<?> smsMessageClass = Class.forName("android.telephony.SmsMessage");
            final Method fragmentTextMethod = smsMessageClass.getDeclaredMethod("fragmentText", String.class);
            // Only the ArrayList part of this cast is checked at run time. A result of another
            // type throws ClassCastException, which the catch turns into the fallback.
            return (ArrayList<String>) fragmentTextMethod.invoke(null, messageBody);

        } catch (final Exception e) {
            logger.warn("couldn't call fragment text");
        }

        // Used whenever fragmentText cannot be found, invoked or cast.
        return SmsManager.getDefault().divideMessage(messageBody);
    }
}
