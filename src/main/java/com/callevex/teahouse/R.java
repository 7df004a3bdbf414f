package com.callevex.teahouse;

public final class R {

    private R() {
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int update_paths = 0x7f0b0002;

        private xml() {
        }
    }

    public static final class drawable {
        public static int game_icon = 0x7f040000;
        public static int game_icon_art = 0x7f040001;

        private drawable() {
        }
    }
}
