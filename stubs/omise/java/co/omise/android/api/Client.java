// Stand-in for the Omise Android SDK (card tokenization with Omise's servers; not available
// here). Only what CreditCardActivity uses. It checks the card details locally and, like a card
// service that takes no payment here, answers "not paid" unless code among the tests has set it to
// paid with setPaid(true); then it hands out a card token the shop server accepts.
package co.omise.android.api;

import java.util.UUID;

public class Client {

    /** Receives the outcome of createToken. */
    public interface TokenCallback {
        void onTokenCreated(String tokenId);

        void onError(String message);
    }

    private static boolean paid = false;

    /** For tests only: whether cards are charged (true) or answered as not paid (false). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    private final String publicKey;

    public Client(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void createToken(String name, String number, int expirationMonth, int expirationYear,
                            String securityCode, TokenCallback callback) {
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        if (name == null || name.trim().isEmpty()) {
            callback.onError("The name on the card is missing.");
        } else if (!digits.matches("\\d{12,19}") || !luhn(digits)) {
            callback.onError("The card number is not valid.");
        } else if (expirationMonth < 1 || expirationMonth > 12 || expirationYear < 2000) {
            callback.onError("The expiry date is not valid.");
        } else if (securityCode == null || !securityCode.matches("\\d{3,4}")) {
            callback.onError("The security code is not valid.");
        } else if (!paid) {
            callback.onError("The card was not charged: the payment is unpaid.");
        } else {
            callback.onTokenCreated("tokn_" + UUID.randomUUID().toString().replace("-", ""));
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
