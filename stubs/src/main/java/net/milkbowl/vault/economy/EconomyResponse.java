// Stand-in for the Vault API class net.milkbowl.vault.economy.EconomyResponse (not served by any registry here).
package net.milkbowl.vault.economy;

/** The outcome of a withdrawal or a deposit, shaped as Vault's. */
public class EconomyResponse {

    /** How a transaction ended. */
    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    public final double balance;
    public final ResponseType type;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.balance = balance;
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
