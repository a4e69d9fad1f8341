/*
 * Holds one row of navigation directions: an icon resource, a message and a distance, plus a
 * portal flag that the constructor leaves false. Equality and hashing look only at the message
 * (ignoring case), the distance and the icon. So two steps that differ only in the portal flag or
 * in letter case count as equal.
 */
package com.brabevel.cordova.pointr.core;

public class NavigationStepModel {

    private int imageRes;

    private String directionMessage;

    private int distance;

    /**
     * Defaults to false; only setPortal changes it.
     */
    private boolean isPortal;
    /**
     *
     * @param imageRes              The resource number for the image to be used
     * @param directionMessage      The direction string message(eg. Turn left)
     * @param distance              The distance for that direction
     */
    public NavigationStepModel(int imageRes, String directionMessage, int distance) {
        this.imageRes = imageRes;
        this.directionMessage = directionMessage;
        this.distance = distance;
    }

    public int getImageRes() {
        return imageRes;
    }

    public boolean isPortal() {
        return isPortal;
    }

    public void setPortal(boolean portal) {
        isPortal = portal;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getDirectionMessage() {
        return directionMessage;
    }

    public void setDirectionMessage(String directionMessage) {
        this.directionMessage = directionMessage;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    @Override
    public boolean equals(Object o) {

        // Any object that is not a step, including null, is unequal.
        if (o instanceof NavigationStepModel) {

            NavigationStepModel step = (NavigationStepModel) o;

            if (!step.getDirectionMessage().equalsIgnoreCase(this.directionMessage)) {

                return false;
            }

            if (step.getDistance() != this.distance) {

                return false;
            }

            if (step.getImageRes() != this.imageRes) {

                return false;
            }
        } else {

            return false;
        }

        return true;
    }

    /**
     * Consistent with equals: the message is hashed ignoring case, and the portal flag is left out.
     */
    @Override
    public int hashCode() {
        // A null message contributes 0; the distance and the icon are then mixed in with the usual
        // 31 multiplier.
        int result = 0;
        if (directionMessage != null) {
            for (int i = 0; i < directionMessage.length(); i++) {
                // Folding each char to upper then lower case gives the same value for any pair
                // that equalsIgnoreCase treats as equal, so "Turn Left" and "turn left" hash
                // alike.
                result = 31 * result + Character.toLowerCase(Character.toUpperCase(directionMessage.charAt(i)));
            }
        }
        result = 31 * result + distance;
        result = 31 * result + imageRes;
        return result;
    }
}
