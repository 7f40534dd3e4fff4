package de.priritor;

class	TimeOuterContainer
	implements Comparable<TimeOuterContainer> {
    final TimeOuter	t;
    final long	when;		// nanoTime based point in time

    TimeOuterContainer(TimeOuter t, long when) {
	this.t = t;
	this.when = when;
    }

    public int compareTo(TimeOuterContainer o) {
	if (this.when < o.when){
	    return -1;
	}
	if (this.when > o.when){
	    return 1;
	}

	// Same time: fall back to the order of the TimeOuters
	// so that distinct entries never compare equal
	return t.compareTo(o.t);
    }

    /**
     * This overloads equals(Object) rather than overriding it, so it applies only where the
     * argument's static type is TimeOuterContainer.
     */
    public boolean equals(TimeOuterContainer o) {
	return compareTo(o) == 0;
    }

}
