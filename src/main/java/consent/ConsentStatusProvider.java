/*
 * A consent status lookup by name. Each status carries an integer code from 0 for NONE to 3 for
 * COMBINED.
 */
package consent;

public interface ConsentStatusProvider {
    ConsentStatus getConsentStatus(String str);

    public enum ConsentStatus {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int value;

        private ConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
