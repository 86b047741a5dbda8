package com.wm.app.b2b.server.invoke;

import java.util.Comparator;

// Priority 0 sorts first, priority 2 sorts last; listeners in the same place are told apart by identity
class MyComparator implements Comparator<IServiceCompletionListener>
{
    /**
     * Only a listener compares equal to itself, so a TreeSet finds one it already holds and keeps
     * every other.
     */
    public int compare(IServiceCompletionListener o1, IServiceCompletionListener o2)
    {
        if (o1.getPriorityID() == 0 && o2.getPriorityID() != 0)
        {
            return -1;
        }
        else if (o2.getPriorityID() == 0 && o1.getPriorityID() != 0)
        {
            return 1;
        }
        else if (o1.getPriorityID() == 2 && o2.getPriorityID() != 2)
        {
            return 1;
        }
        else if (o2.getPriorityID() == 2 && o1.getPriorityID() != 2)
        {
            return -1;
        }        
        return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
    }
    
    public boolean equals (Object o) { return false; }
}
