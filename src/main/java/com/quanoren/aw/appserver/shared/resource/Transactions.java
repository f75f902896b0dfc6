/*
 * Wraps a list of Transaction objects, and from V110 on adds a string token. V110 extends V100 and
 * inherits its list and getTransactions. The static getRestApiClass and both create methods choose
 * the generation by testing the version against VERSION_110 and then VERSION_100. The stream-based
 * create hands the chosen class to fromJson, while the other create calls the constructors
 * directly.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A list of transactions, versioned by rest api version.
 */
public abstract class Transactions extends BaseResource<Transactions> {

    /**
     * Returns the correct implementation of the Transactions resource BaseResource interface object for the
     * given rest api version.
     */
    public static Class<? extends Transactions> getRestApiClass(RestApiVersion version) {
        // Checks the newer threshold first, because any version at or above VERSION_110 also
        // passes the VERSION_100 test.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
            return Transactions.V110.class;
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            return Transactions.V100.class;
        else
            throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /**
     * Constructs the correct instance of the Transactions resource for the given rest api version.
     */
    public static Transactions create(RestApiVersion version, List<Transaction> transactions, String token) {

        // The token is dropped when a V100 is built. A version below VERSION_100 raises
        // IllegalArgumentException here, unlike the UnsupportedOperationException from
        // getRestApiClass.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
            return new V110(transactions, token);
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            return new V100(transactions);
        else
            throw new IllegalArgumentException("Attempted to create Transactions with invalid version " + version);
    }

    /**
     * Creates an instance of Transactions by dispatching to the correct implementation of method fromJson in the inner
     * class.
     */
    public static Transactions create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        // The stream is wrapped as a character reader and parsed by fromJson into the class chosen
        // by version.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
            return fromJson(version, new InputStreamReader(inputStream), V110.class);
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            return fromJson(version, new InputStreamReader(inputStream), V100.class);
        else
            throw new IllegalArgumentException("Attempted to create Transactions with invalid version " + version);
    }

    abstract public String getToken();

    abstract public List<Transaction> getTransactions();

    /**
     * Implementation for V100.
     */
    public static class V100 extends Transactions {
        private List<Transaction> transactions;

        public V100() {
        } // for json

        public V100(List<Transaction> transactions) {
            // Stores the caller's list reference itself, so later changes to that list show
            // through getTransactions.
            this.transactions = transactions;
        }

        /**
         * No checks, so a null or empty list passes.
         */
        @Override
        public void validate() {
        }
        
        @Override
        public List<Transaction> getTransactions() {
            return transactions;
        }
        

        @Override
        public String getToken() {
            throw new UnsupportedOperationException("Transactions.V100 does not have a token");
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            // This helper does not omit null values, so a missing list prints as null.
            return MoreObjects.toStringHelper(this).add("transactions", transactions);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }

    /**
     * Implementation for V110, adds a token.
     */
    public static class V110 extends V100 {

        private String token;

        public V110() {
        } // for json

        public V110(List<Transaction> transactions, String token) {
            super(transactions);
            this.token = token;
        }

        /**
         * No checks here either, so a missing token passes validation.
         */
        @Override
        public void validate() {
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public String toString() {
            // V110 does not override toStringHelper, so the token is appended only here, after the
            // transactions list.
            return toStringHelper().add("token", token).toString();
        }
    }

    

}
