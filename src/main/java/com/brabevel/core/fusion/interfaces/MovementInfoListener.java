package com.brabevel.core.fusion.interfaces;

import com.brabevel.MovementInfo;

public interface MovementInfoListener {

    /**
     * Called when movement info has been calculated.
     * @param movementInfo The calculated {@link MovementInfo}
     */
    void onMovementInfoCalculated(MovementInfo movementInfo);

}
