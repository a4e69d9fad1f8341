package com.brabevel.core.management.interfaces;

import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.WarningMessage;

import java.util.List;

/**
 * Receives Pointr's state changes and the errors that stopped it.
 */
public interface PointrListener {

    void onStateUpdated(PointrBase.State state, List<WarningMessage> warnings);

    void onFailure(List<ErrorMessage> errors);
}
