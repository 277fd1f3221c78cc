package com.example.ijkplayer_x86_64;

public final class R {

    private R() {
        // Prevent instantiation of generated resource holder.
    }

    /** Resource identifiers for application strings. */
    public static final class string {

        private string() {
            // Prevent instantiation of grouped resource holder.
        }

        /** Application name resource. */
        public static final int app_name = 0x7f0e001e;
    }
}
