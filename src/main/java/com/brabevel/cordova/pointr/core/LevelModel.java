package com.brabevel.cordova.pointr.core;

/**
 * Data model to the levels for a facility
 */

public class LevelModel {

    // The level id for a facilty(can be negative)
    private int levelId;

    // User friendly level name(eg. second floor)
    private String levelName;

    // Whether this level is the users "current"
    // level based on BLE(even if the map is showing
    // another one)
    private boolean isCurrentLevel;

    // Whether this level is the displayed one on the map
    private boolean isSelected;

    /**
     * Level ids may be negative, so no range check is done on them.
     */
    public LevelModel(int levelId, String levelName, boolean isCurrentLevel, boolean isSelected) {

        this.levelId = levelId;
        this.levelName = levelName;
        this.isCurrentLevel = isCurrentLevel;
        this.isSelected = isSelected;
    }

    public int getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public boolean isCurrentLevel() {
        return isCurrentLevel;
    }

    public void setCurrentLevel(boolean currentLevel) {
        this.isCurrentLevel = currentLevel;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    /**
     * Equality covers all four fields, so flipping the current or selected flag makes a copy
     * unequal to the original.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof LevelModel){

            LevelModel obj = (LevelModel)o;

            if ( obj.levelId != levelId){
                return false;
            }

            // Level names are compared exactly, including case.
            if(!obj.levelName.equals(levelName)){
                return false;
            }

            if ( obj.isCurrentLevel != isCurrentLevel){
                return false;
            }

            if ( obj.isSelected != isSelected){
                return false;
            }
        }
        else{
            return false;
        }



        return true;
    }

    /**
     * Consistent with equals; the flags are left out, so a level keeps its hash when they change.
     */
    @Override
    public int hashCode() {
        return 31 * levelId + (levelName != null ? levelName.hashCode() : 0);
    }
}
