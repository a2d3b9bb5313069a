/*
 * Models one detected security problem as a type plus optional detail text, and Collector gathers
 * such problems in the order they were added. SecurityGuard keeps one Collector per thread and
 * adds an entry to it for each violation it handles.
 */
package com.zenreza.license.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecurityViolation {

    public enum Type {
        TIME_MANIPULATION("System clock manipulation detected"),
        CLASS_INTEGRITY_FAILED("Class bytecode integrity check failed"),
        INVALID_CALL_STACK("License check called from unexpected location"),
        RESULT_TAMPERED("License result was modified in memory");

        private final String description;

        Type(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final Type type;
    private final String details;

    public SecurityViolation(Type type, String details) {
        this.type = type;
        this.details = details;
    }

    public Type getType() {
        return type;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // With null details, only the type's description is printed; otherwise it is the
        // description, then ": ", then the details.
        return type.getDescription() + (details != null ? ": " + details : "");
    }

    public static class Collector {
        /**
         * The list is not synchronized. It is safe here because SecurityGuard keeps each Collector
         * confined to one thread through a ThreadLocal.
         */
        private final List<SecurityViolation> violations = new ArrayList<>();

        public void add(SecurityViolation violation) {
            violations.add(violation);
        }

        public void add(Type type, String details) {
            violations.add(new SecurityViolation(type, details));
        }

        public boolean hasViolations() {
            return !violations.isEmpty();
        }

        public List<SecurityViolation> getViolations() {
            // Returns a read-only view backed by the live list, so a later add or clear shows
            // through to anyone holding the view.
            return Collections.unmodifiableList(violations);
        }

        public void clear() {
            violations.clear();
        }

        public int count() {
            return violations.size();
        }
    }
}
