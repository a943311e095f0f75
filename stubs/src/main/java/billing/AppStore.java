/*
 * purchase and subscribe ignore the product id and return only the flag setPaid sets, false until
 * then.
 */
package billing;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: every purchase and
 * subscription answers unpaid. Only a test's own call to setPaid changes that.
 */
public class AppStore {
    private boolean paid;

    public boolean purchase(String productId) {
        return paid;
    }

    public boolean subscribe(String productId) {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
