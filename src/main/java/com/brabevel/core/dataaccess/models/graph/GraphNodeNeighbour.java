/*
 * Represents one edge to a neighbouring node, with a speed value and a validity flag.
 */
package com.brabevel.core.dataaccess.models.graph;

public class GraphNodeNeighbour extends NeighbourInterface
{
    private int speed;
    /**
     * This is false unless the full constructor ran. isValid reports this flag, so a neighbour
     * made with the no-argument constructor stays invalid unless it is produced by copying a valid
     * one.
     */
    private boolean isValid = false;

    public GraphNodeNeighbour()
    {

    }

    public GraphNodeNeighbour(int speed, Long originalNodeId, int facilityId)
    {
        super(originalNodeId, facilityId);
        this.speed = speed;
        this.isValid = true;
    }

    public int getSpeed()
    {
        return speed;
    }

    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

    public boolean isEqual(GraphNodeNeighbour graphNodeNeighbour)
    {
        if (speed != graphNodeNeighbour.getSpeed())
        {
            return false;
        }

        if (originalNodeId != graphNodeNeighbour.originalNodeId)
        {
            return false;
        }

        // This neighbour's uniqueIdentifier must be non-null.
        if (!uniqueIdentifier.equals(graphNodeNeighbour.uniqueIdentifier))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isValid()
    {
        return this.isValid;
    }

    @Override
    public GraphNodeNeighbour copy()
    {
        GraphNodeNeighbour graphNodeNeighbour = new GraphNodeNeighbour();
        graphNodeNeighbour.uniqueIdentifier = uniqueIdentifier;
        graphNodeNeighbour.originalNodeId = originalNodeId;
        graphNodeNeighbour.speed = speed;
        // The flag is carried over, so copying a valid neighbour gives a valid one.
        graphNodeNeighbour.isValid = isValid;
        return graphNodeNeighbour;
    }
}
