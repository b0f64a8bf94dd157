/*
 * Pays and checks money, and handles marketplace tokens, through whichever economy service is
 * registered with Bukkit, using reflection only so that neither API is needed at compile time.
 * detect prefers the provider of SHADOW_API, then a Vault Economy provider, and caches the Method
 * handles each one needs. Every public money call uses the first non-null provider and turns any
 * reflective failure into a neutral result: 0, false or a fallback string. Token and net-worth
 * calls work only with the SHADOW_API provider, through optional methods that may be absent.
 * Withdraw and deposit reasons get a "battlepass:" prefix before they are passed on.
 */
package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.text.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EconomyBridge {

    private static final String SHADOW_API = "net.lorletix.economy.api.ShadowEconomyAPI";

    private final BattlePassCore core;

    // ShadowEconomyAPI
    private Object shadow;
    /**
     * These SHADOW_API methods are required. If any one cannot be resolved, attachShadow fails and
     * detect falls back to Vault.
     */
    private Method mBalance;
    private Method mHas;
    private Method mWithdraw;
    private Method mDeposit;
    private Method mFormat;
    private Method mDefaultCurrency;
    /**
     * These handles are optional and stay null when the provider lacks the method. Each token or
     * net-worth call checks its own handle before it invokes it.
     */
    private Method mNetWorth;
    private Method mTokens;
    private Method mTokenBalance;
    private Method mMintTokens;

    // Vault Economy
    private Object vault;
    private Method vBalance;
    private Method vHas;
    private Method vWithdraw;
    private Method vDeposit;
    private Method vFormat;

    /**
     * Makes sure the warning about a missing economy is logged only once per bridge.
     */
    private boolean warned;
    private String status = "absent";

    public EconomyBridge(BattlePassCore core) { this.core = core; detect(); }

    public void detect() {
        // Both providers are reset so that a repeat detect cannot keep a stale one. The cached
        // handles are not cleared, but each is used only while its provider is non-null.
        shadow = null;
        vault = null;
        if (attachShadow()) { status = "ShadowEconomy"; return; }
        if (attachVault()) { status = "Vault"; return; }
        status = "absent";
    }

    private boolean attachShadow() {
        // Any failure, from a missing class to a missing required method, is caught below. The
        // catch resets shadow, so a half-attached provider is never used.
        try {
            Class<?> api = Class.forName(SHADOW_API);
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
            if (reg == null) return false;
            shadow = reg.getProvider();
            if (shadow == null) return false;
            Class<?> c = shadow.getClass();
            mBalance = c.getMethod("balance", UUID.class, String.class);
            mHas = c.getMethod("has", UUID.class, double.class, String.class);
            mWithdraw = c.getMethod("withdraw", UUID.class, double.class, String.class, String.class);
            mDeposit = c.getMethod("deposit", UUID.class, double.class, String.class, String.class);
            mFormat = c.getMethod("format", double.class, String.class);
            mDefaultCurrency = c.getMethod("defaultCurrency");
            mNetWorth = optional(c, "netWorth", UUID.class);
            mTokens = optional(c, "tokens");
            mTokenBalance = optional(c, "tokenBalance", UUID.class, String.class);
            mMintTokens = optional(c, "mintTokens", UUID.class, String.class, double.class);
            return true;
        }
        catch (Throwable t) { shadow = null; return false; }
    }

    private boolean attachVault() {
        try {
            Class<?> api = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
            if (reg == null) return false;
            vault = reg.getProvider();
            if (vault == null) return false;
            Class<?> c = vault.getClass();
            // Vault methods take an OfflinePlayer, so each Vault call below first turns the UUID
            // into one with Bukkit.getOfflinePlayer.
            vBalance = c.getMethod("getBalance", OfflinePlayer.class);
            vHas = c.getMethod("has", OfflinePlayer.class, double.class);
            vWithdraw = c.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            vDeposit = c.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            vFormat = c.getMethod("format", double.class);
            return true;
        }
        catch (Throwable t) { vault = null; return false; }
    }

    public boolean available() { return shadow != null || vault != null; }
    public String status() { return status; }

    /**
     * Vault has no currency concept. "money" is therefore returned under Vault, with no provider,
     * and when the reflective call fails.
     */
    public String defaultCurrency() {
        if (shadow != null) {
            try { return String.valueOf(mDefaultCurrency.invoke(shadow)); } catch (Throwable ignored) {}
        }
        return "money";
    }

    /**
     * Passes a null currency. The SHADOW_API provider receives it as given, and the Vault path
     * ignores it.
     */
    public double balance(UUID id) { return balance(id, null); }

    public double balance(UUID id, String currency) {
        if (id == null) return 0D;
        if (shadow != null) {
            // The boxed result is cast to Double. A null or non-Double return throws inside the
            // try and yields 0.
            try { return (Double) mBalance.invoke(shadow, id, currency); }
            catch (Throwable t) { return 0D; }
        }
        if (vault != null) {
            try { return (Double) vBalance.invoke(vault, Bukkit.getOfflinePlayer(id)); }
            catch (Throwable t) { return 0D; }
        }
        return 0D;
    }

    public boolean has(UUID id, double amount, String currency) {
        // Zero or negative amounts succeed without contacting any provider. This test runs before
        // the null-id test, so has(null, 0, c) returns true.
        if (amount <= 0) return true;
        if (id == null) return false;
        if (shadow != null) {
            try { return (Boolean) mHas.invoke(shadow, id, amount, currency); }
            catch (Throwable t) { return false; }
        }
        if (vault != null) {
            try { return (Boolean) vHas.invoke(vault, Bukkit.getOfflinePlayer(id), amount); }
            catch (Throwable t) { return false; }
        }
        return false;
    }

    public boolean withdraw(UUID id, double amount, String currency, String reason) {
        if (amount <= 0) return true;
        if (id == null) return false;
        // Example: a null or blank reason becomes "battlepass:reward", "quest" becomes
        // "battlepass:quest", and "battlepass:quest" is left unchanged.
        reason = sign(reason);
        if (shadow != null) {
            try { return (Boolean) mWithdraw.invoke(shadow, id, amount, currency, reason); }
            catch (Throwable t) { return false; }
        }
        if (vault != null) {
            try {
                // Vault returns a response object rather than a boolean. transactionOk reads its
                // success flag.
                Object resp = vWithdraw.invoke(vault, Bukkit.getOfflinePlayer(id), amount);
                return transactionOk(resp);
            } catch (Throwable t) { return false; }
        }
        // Reached only when neither provider is attached. balance and has fail silently, but
        // withdraw and deposit log the one-time warning.
        missing("withdraw " + amount);
        return false;
    }

    public boolean deposit(UUID id, double amount, String currency, String reason) {
        if (amount <= 0) return true;
        if (id == null) return false;
        reason = sign(reason);
        if (shadow != null) {
            try { return (Boolean) mDeposit.invoke(shadow, id, amount, currency, reason); }
            catch (Throwable t) { return false; }
        }
        if (vault != null) {
            try {
                Object resp = vDeposit.invoke(vault, Bukkit.getOfflinePlayer(id), amount);
                return transactionOk(resp);
            } catch (Throwable t) { return false; }
        }
        missing("deposit " + amount);
        return false;
    }

    /**
     * Reads transactionSuccess by reflection. A null response, a missing method or a non-Boolean
     * result all count as failure.
     */
    private boolean transactionOk(Object resp) {
        if (resp == null) return false;
        try { return (Boolean) resp.getClass().getMethod("transactionSuccess").invoke(resp); }
        catch (Throwable t) { return false; }
    }

    public String format(double amount, String currency) {
        if (shadow != null) {
            try { return String.valueOf(mFormat.invoke(shadow, amount, currency)); } catch (Throwable ignored) {}
        }
        if (vault != null) {
            try { return String.valueOf(vFormat.invoke(vault, amount)); } catch (Throwable ignored) {}
        }
        // Fallback when no provider formats the amount. Whole amounts get 0 decimals and others
        // get 2: for example, 5.0 uses 0 and 5.25 uses 2, in the JVM default locale.
        return NumberUtil.format(amount, amount == Math.floor(amount) ? 0 : 2, Locale.getDefault());
    }

    // === MARKETPLACE TOKEN TOOLS (Shadow economy) ===

    public long netWorth(UUID player) {
        if (shadow == null || mNetWorth == null) return 0L;
        try {
            Object r = mNetWorth.invoke(shadow, player);
            // Any Number result is accepted and truncated toward zero, so 12.9 becomes 12. A
            // non-number result gives 0.
            return r instanceof Number n ? (long) n.doubleValue() : 0L;
        } catch (Throwable t) { return 0L; }
    }

    /**
     * Market support is judged by the netWorth method alone. Token minting is checked separately
     * by hasTokens.
     */
    public boolean hasMarket() { return shadow != null && mNetWorth != null; }

    public List<String> tokenIds() {
        if (shadow == null || mTokens == null) return List.of();
        try {
            Object r = mTokens.invoke(shadow);
            // A result that is not a List gives an empty list. Null elements are skipped and the
            // others are converted with String.valueOf.
            if (!(r instanceof List<?> list)) return List.of();
            List<String> ids = new ArrayList<>();
            for (Object o : list) if (o != null) ids.add(String.valueOf(o));
            return ids;
        } catch (Throwable t) { return List.of(); }
    }

    public long tokenBalance(UUID id, String token) {
        if (shadow == null || mTokenBalance == null) return 0L;
        try {
            Object r = mTokenBalance.invoke(shadow, id, token);
            return r instanceof Number n ? (long) n.doubleValue() : 0L;
        } catch (Throwable t) { return 0L; }
    }

    public boolean giveTokens(UUID id, String token, double amount) {
        if (shadow == null || mMintTokens == null) return false;
        // Only an exact Boolean.TRUE counts as success. Unlike the money calls, a failure here is
        // sent to the error reporter.
        try { return Boolean.TRUE.equals(mMintTokens.invoke(shadow, id, token, amount)); }
        catch (Throwable t) { core.errors().report(t, "token reward " + token); return false; }
    }

    public boolean hasTokens() { return shadow != null && mMintTokens != null; }

    private static String sign(String reason) {
        String r = reason == null || reason.isBlank() ? "reward" : reason;
        return r.startsWith("battlepass:") ? r : "battlepass:" + r;
    }

    /**
     * Returns null instead of throwing when the method is absent, so missing optional features
     * leave their handle null.
     */
    private static Method optional(Class<?> c, String name, Class<?>... params) {
        try { return c.getMethod(name, params); } catch (Throwable t) { return null; }
    }

    private void missing(String what) {
        if (warned) return;
        warned = true;
        core.logger().warning("[economy] no economy plugin is installed, so a money reward ("
            + what + ") could not be paid. Install ShadowEconomy or any Vault economy.");
    }
}
