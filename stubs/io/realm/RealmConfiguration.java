// Stand-in for Realm's io.realm.RealmConfiguration: names the (in-memory) Realm file to open.
package io.realm;

public class RealmConfiguration {

    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /**
         * Ignores the version, unlike Realm, which stores it.
         */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        /**
         * Key checked but not kept, unlike Realm.
         */
        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes.");
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
