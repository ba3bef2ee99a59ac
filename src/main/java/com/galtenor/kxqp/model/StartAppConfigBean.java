package com.galtenor.kxqp.model;

import java.util.List;

/** Per-package start config; a version of 0 (new) or -1 (stored) keeps the stored entry. */
public class StartAppConfigBean {
    private List<Item> data;

    public List<Item> getData() {
        return data;
    }

    public static class Item {
        private String packageName;
        private int version;
        private Rule rule;

        public String getPackageName() {
            return packageName;
        }

        public int getVersion() {
            return version;
        }

        public Rule getRule() {
            return rule;
        }
    }

    public static class Rule {
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
