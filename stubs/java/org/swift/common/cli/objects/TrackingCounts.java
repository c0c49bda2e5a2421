/*
 * A small replacement for the common CLI library: counts of the actions of a run.
 */
package org.swift.common.cli.objects;

public class TrackingCounts
{
    protected int good;
    protected int bad;

    public void addGood()
    {
        good++;
    }

    public void addBad()
    {
        bad++;
    }

    public boolean noBad()
    {
        return bad == 0;
    }

    public int getGood()
    {
        return good;
    }

    public int getBad()
    {
        return bad;
    }
}
