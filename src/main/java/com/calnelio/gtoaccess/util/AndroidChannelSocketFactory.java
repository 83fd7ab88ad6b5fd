/*
 * Builds one TLS socket factory the first time a socket is requested and then reuses it for both
 * the backend and the device channel. The factory trusts the CA certificate bundled as a raw
 * resource. createSslSocketFactory reads that certificate as X.509 and stores it in an empty key
 * store of the platform's default type. That key store feeds a TrustManagerFactory, whose trust
 * managers initialize a "TLS" SSLContext that yields the socket factory.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.gtoaccess.entrematic.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.channel.SocketFactory;

public class AndroidChannelSocketFactory implements SocketFactory {
    private Context             context;
    /**
     * Null until the first socket request; after that, both create methods share this one instance
     * and its trust setup.
     */
    private SSLSocketFactory    sslSocketFactory;

    private static final String logTag = AndroidChannelSocketFactory.class.getSimpleName();


    public AndroidChannelSocketFactory(Context a_context) {
        this.context = a_context;
    }

    @Override
	public Socket createSocketForBackendChannel(String a_host, int a_port) throws IOException {
        // The factory is built lazily. If building it yields null, the method returns null instead
        // of a socket, and the field stays null so the next call tries again.
        if (this.sslSocketFactory == null) {
            if ((this.sslSocketFactory = this.createSslSocketFactory()) == null) {
                return null;
            }
        }

        return this.sslSocketFactory.createSocket(a_host, a_port);
    }

    @Override
	public Socket createSocketForDeviceChannel(String a_host, int a_port) throws IOException {
		// Same lazy setup as the backend channel, so whichever channel connects first builds the
		// factory for both.
		if (this.sslSocketFactory == null) {
			if ((this.sslSocketFactory = this.createSslSocketFactory()) == null) {
				return null;
			}
		}
        
        return this.sslSocketFactory.createSocket(a_host, a_port);
    }

    private SSLSocketFactory createSslSocketFactory() {
        CertificateFactory  certificateFactory = null;
        Certificate         caCertificate = null;
        InputStream         caInputStream = null;

        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            Log.e(AndroidChannelSocketFactory.logTag, "Error getting CertificateFactory instance.", e);
        }

        try {
            // The raw resource gto_cacert supplies the single CA certificate that the key store
            // will hold.
            caInputStream = this.context.getResources().openRawResource(R.raw.gto_cacert);
        } catch (Resources.NotFoundException e) {
            Log.e(AndroidChannelSocketFactory.logTag, "Error opening raw resource.", e);
        }

        try {
            caCertificate = certificateFactory.generateCertificate(caInputStream);
        } catch (Exception e) {
            Log.e(AndroidChannelSocketFactory.logTag, "Error generating certificate.", e);
        } finally {
            try {
                caInputStream.close();
            } catch (Exception e) {
                Log.e(AndroidChannelSocketFactory.logTag, "Error closing InputStream.", e);
            }
        }

        // Create a KeyStore containing our trusted CAs
        String  keyStoreType = KeyStore.getDefaultType();
		Log.d(AndroidChannelSocketFactory.logTag, "Default keystore type: " + keyStoreType);

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException e) {
            Log.d(AndroidChannelSocketFactory.logTag, "Error getting KeyStore instance.", e);
        }

        try {
            // A KeyStore must be loaded before entries can be set, and loading with a null stream
            // and null password gives an empty store.
            keyStore.load(null, null);
        } catch (Exception e) {
            Log.d(AndroidChannelSocketFactory.logTag, "Error loading KeyStore.", e);
        }

        try {
            // The certificate is stored under the alias "gtoaccess" as a trusted certificate
            // entry.
            keyStore.setCertificateEntry("gtoaccess", caCertificate);
        } catch (KeyStoreException e) {
            Log.d(AndroidChannelSocketFactory.logTag, "Error setting certificate entry.", e);
        }

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        Log.d(AndroidChannelSocketFactory.logTag, "Default algorithm: " + tmfAlgorithm);

        TrustManagerFactory tmf = null;
        try {
			tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		} catch (NoSuchAlgorithmException e) {
            Log.d(AndroidChannelSocketFactory.logTag, "Error getting TrustManagerFactory instance.", e);
        }

        try {
            // Initializing with this key store makes the trust managers judge server chains
            // against its contents rather than the default system store.
            tmf.init(keyStore);
        } catch (Exception e) {
            Log.d(AndroidChannelSocketFactory.logTag, "Error init TrustManagerFactory.", e);
        }

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = null;

        try {
			sslContext = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
            Log.d(AndroidChannelSocketFactory.logTag, "Error getting SSLContext instance.", e);
        }

        try {
			// The null key managers mean no client certificate is offered, and the null
			// SecureRandom lets the provider use its default source.
			sslContext.init(null, tmf.getTrustManagers(), null);
		} catch (Exception e) {
            Log.d(AndroidChannelSocketFactory.logTag, "Error init SSLContext.", e);
        }

        return sslContext.getSocketFactory();
    }
}
