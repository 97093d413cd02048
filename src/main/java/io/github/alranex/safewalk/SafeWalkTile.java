/*
 * Quick Settings tile for manual walk mode. When it starts listening it reloads config and shows
 * active only when both enable and walkMode are set. A tap toggles walkMode through SafeWalkCore
 * and shows the returned value.
 */
package io.github.alranex.safewalk;

import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class SafeWalkTile extends TileService {
    @Override public void onStartListening() {
        Config.reload();
        refresh();
    }
    @Override public void onClick() {
        boolean on = SafeWalkCore.toggleWalkMode();
        // Shows the toggled walkMode on its own, without combining it with enable as refresh()
        // does.
        refresh(on);
    }

    private void refresh(boolean on) {
        Tile t = getQsTile();
        // STATE_ACTIVE = 2 (显示高亮), STATE_INACTIVE = 1
        t.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.setLabel("行走路况");
        t.setIcon(Icon.createWithResource(this, R.drawable.ic_launcher));
        t.updateTile();
    }

    private void refresh() {
        Config.reload();
        refresh(Config.enable && Config.walkMode);
    }
}
