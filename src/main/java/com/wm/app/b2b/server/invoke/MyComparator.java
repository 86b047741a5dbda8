package com.wm.app.b2b.server.invoke;

import java.util.Comparator;

// Priority 0 sorts first, priority 2 sorts last
class MyComparator implements Comparator<IServiceCompletionListener>
{
    /**
     * Any pair where neither side is 0 or 2 compares equal, and a TreeSet keeps only one element
     * of such a pair.
     */
    public int compare(IServiceCompletionListener o1, IServiceCompletionListener o2)
    {
        if (o1.getPriorityID() == 0)
        {
            return -1;
        }
        else if (o2.getPriorityID() == 0)
        {
            return 1;
        }
        else if (o1.getPriorityID() == 2)
        {
            return 1;
        }
        else if (o2.getPriorityID() == 2)
        {
            return -1;
        }        
        return 0;
    }
    
    public boolean equals (Object o) { return false; }
}
