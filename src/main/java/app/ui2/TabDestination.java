/*
 * A value describing one tab: the Screen it opens, its label and an icon resource id. equals,
 * hashCode and toString all use these three fields, so destinations with the same screen, label
 * and icon can stand in for each other as keys.
 */
package app.ui2;

import util.DataClassOutlines;

public final class TabDestination {
    public final int iconRes;
    public final Screen panel;
    public final String label;

    public TabDestination(Screen screen, String label, int iconRes) {
        this.panel = screen;
        this.label = label;
        this.iconRes = iconRes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TabDestination)) {
            return false;
        }
        TabDestination tabDestination = (TabDestination) obj;
        // The panel is compared by reference and the label by String.equals, so equal labels held
        // in different String objects still match.
        return this.panel == tabDestination.panel && this.label.equals(tabDestination.label) && this.iconRes == tabDestination.iconRes;
    }

    @Override
    public final int hashCode() {
        // The seed is the panel's hash times 31. The helper then folds in the label, and the
        // icon's hash is added last.
        return Integer.hashCode(this.iconRes) + DataClassOutlines.addStringHash(this.label, this.panel.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("TabDestination(panel=");
        sb.append(this.panel);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", iconRes=");
        return DataClassOutlines.finishToString(sb, this.iconRes, ')');
    }
}
