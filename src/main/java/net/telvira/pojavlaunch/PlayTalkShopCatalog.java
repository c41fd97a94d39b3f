/*
 * Holds a fixed, in-memory shop catalogue in which three category ids map to Category objects,
 * each with one featured Item and a list of further items, all built once as static constants.
 * Callers get the ids from ids() and look each one up with category(). Item fields are display
 * strings, and prices are stored as already-formatted text rather than numbers.
 */
package net.telvira.pojavlaunch;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shop categories with their product cards shown in-app.
 */
public final class PlayTalkShopCatalog {
    public static final String SKINS = "skins";
    public static final String WEAPONS = "weapons";
    public static final String ARMOR = "armor";

    /**
     * A display card whose price text is shown as given and never parsed.
     */
    public static final class Item {
        public final String icon;
        public final String name;
        public final String price;

        public Item(String icon, String name, String price) {
            this.icon = icon;
            this.name = name;
            this.price = price;
        }
    }

    /**
     * The constructor is package-private, so only code in this package builds categories, and the
     * item list is stored as passed, without a copy.
     */
    public static final class Category {
        public final Item featured;
        public final List<Item> items;

        Category(Item featured, List<Item> items) {
            this.featured = featured;
            this.items = items;
        }
    }

    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on items throws.
     */
    private static final Category SKINS_CAT = new Category(
            new Item("✨", "پوسته افسانه‌ای", "۲۸۰,۰۰۰ تومان"),
            Arrays.asList(
                    new Item("🐉", "پوسته اژدها", "۱۵۰,۰۰۰ تومان"),
                    new Item("🧑", "پوسته کلاسیک", "۸۰,۰۰۰ تومان"),
                    new Item("🦊", "پوسته روباه", "۱۲۰,۰۰۰ تومان"),
                    new Item("🐼", "پوسته پاندا", "۹۵,۰۰۰ تومان"),
                    new Item("⚡", "پوسته رعد", "۱۷۵,۰۰۰ تومان"),
                    new Item("🌸", "پوسته گل", "۱۱۰,۰۰۰ تومان"))
    );

    private static final Category ARMOR_CAT = new Category(
            new Item("🛡️", "زره طلایی", "۳۵۰,۰۰۰ تومان"),
            Arrays.asList(
                    new Item("💎", "زره الماس", "۴۲۰,۰۰۰ تومان"),
                    new Item("🔥", "زره آتشین", "۲۹۰,۰۰۰ تومان"),
                    new Item("❄️", "زره یخی", "۲۶۰,۰۰۰ تومان"),
                    new Item("🌿", "زره جنگل", "۱۸۰,۰۰۰ تومان"))
    );

    private static final Category WEAPONS_CAT = new Category(
            new Item("⚔️", "شمشیر الماس", "۲۲۰,۰۰۰ تومان"),
            Arrays.asList(
                    new Item("🏹", "کمان افسانه‌ای", "۱۹۰,۰۰۰ تومان"),
                    new Item("🔱", "سه‌شاخ", "۳۱۰,۰۰۰ تومان"),
                    new Item("🪓", "تبر جنگی", "۱۴۰,۰۰۰ تومان"),
                    new Item("🔨", "چکش بزرگ", "۱۶۵,۰۰۰ تومان"))
    );

    private PlayTalkShopCatalog() {
    }

    /**
     * Unknown, null and skins ids all fall through to the skins category, so this never returns
     * null; for example, category("hats") returns the skins catalogue.
     */
    public static Category category(String id) {
        if (WEAPONS.equals(id)) {
            return WEAPONS_CAT;
        }
        if (ARMOR.equals(id)) {
            return ARMOR_CAT;
        }
        return SKINS_CAT;
    }

    /**
     * Returns the fixed order weapons, armor, skins, building a new list on every call.
     */
    public static List<String> ids() {
        return Collections.unmodifiableList(Arrays.asList(WEAPONS, ARMOR, SKINS));
    }
}
