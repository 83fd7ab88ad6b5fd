/*
 * Reports consent status for a name by asking ConsentStore, at one captured current time, whether
 * SDK-specific and global consent are pending. component registers it as a Firebase
 * ConsentStatusProvider that needs a Context.
 */
package consent;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class ConsentChecker implements ConsentStatusProvider {
    private ConsentStore consentStore;

    ConsentChecker(Context context) {
        this.consentStore = ConsentStore.getInstance(context);
    }

    public static Component component() {
        return Component.builder(ConsentStatusProvider.class).add(Dependency.required(Context.class)).factory(ComponentFactory.getInstance()).build();
    }

    @Override
    public ConsentStatus getConsentStatus(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdk = this.consentStore.isSdkPending(str, currentTimeMillis);
        boolean global = this.consentStore.isGlobalPending(currentTimeMillis);
        // Both pending gives COMBINED, global alone gives GLOBAL, SDK alone gives SDK, and neither
        // gives NONE.
        if (sdk && global) {
            return ConsentStatus.COMBINED;
        }
        if (global) {
            return ConsentStatus.GLOBAL;
        }
        return sdk ? ConsentStatus.SDK : ConsentStatus.NONE;
    }
}
