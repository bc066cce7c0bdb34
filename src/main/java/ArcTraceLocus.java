class ArcTraceLocus extends Locus {
    // Lieu porté par le cercle d'un arc défini par 3 points

    ThreePointArc arc;
    boolean isFixed;                // Si vrai, le lieu n'est pas construit par un Builder

    /**
     * Valid only if the initial point is on the arc; a Builder runs only when isFixed is false.
     */
    public ArcTraceLocus(ThreePointArc arc, PointOnSegment source, long locusIndex, boolean isFixed) {
        super(new PointOnSegment(arc.center, arc.radius), source, locusIndex);
        this.arc = arc;
        this.isFixed = isFixed;
        if (arc.isNearArc(x, y)) {          // point appartient à l'arc
            valid = true;
        } else {
            valid = false;
        }
        if (!this.isFixed) {
            result = new Builder(this, arc, source, this.locusIndex).build();
        }
    }

    // Variante avec un point de départ donné
    public ArcTraceLocus(ThreePointArc arc, PointOnSegment source, long locusIndex, FixedElement start, boolean isFixed) {
        super(new PointOnSegment(arc.center, arc.radius), source, locusIndex, start);
        this.arc = arc;
        this.isFixed = isFixed;
        if (arc.isNearArc(x, y))      // Le point lui-même appartient à l'arc
            valid = true;
        else
            valid = false;
        if (!this.isFixed) {
            result = new Builder(this, arc, source, this.locusIndex).build();
        }
    }

    public void update() {
        long siblingIndex;                      // Index voisin (même paire) de locusIndex
        int index;

        if (arc.valid && source.valid) {
            // Shares the arc's center object, so later arc updates move the circle too.
            circle.center = arc.center;
            circle.radius = arc.radius;
            recompute();
            // Locus indices come in pairs 2k and 2k+1; siblingIndex is the partner, 4 gives 5 and 5
            // gives 4.
            if (locusIndex % 2 == 0)
                siblingIndex = locusIndex + 1;
            else
                siblingIndex = locusIndex - 1;
            if (valid && arc.isNearArc(x, y)) {         // Le point calculé est sur l'arc
                valid = true;
                Builder sibling = new Builder(this, arc, source, siblingIndex);
                index = sibling.findIndex();
                if (index != -1 && !isFixed) {
                    FixedElement other = sibling.buildAt(index);
                    if (other.valid) {
                        // Le point trouvé est invalidé s'il est confondu avec ce point
                        if (Math.abs(other.x - x) < 0.0001 && Math.abs(other.y - y) < 0.0001)
                            other.valid = false;
                    }
                }
            } else {    // Recherche dans le sens opposé
                // The search runs with the orientation flipped, then it is restored.
                boolean savedOrientation = reversed;
                reversed = !reversed;
                Builder sibling = new Builder(this, arc, source, siblingIndex);
                index = sibling.findIndex();
                if (index == -1 || isFixed) {
                    // pending is cleared only for this recompute and restored afterwards.
                    FixedElement savedPending = pending;    // Recalcule sans le point mémorisé
                    pending = null;
                    recompute();
                    pending = savedPending;
                }
                reversed = savedOrientation;
                // If the partner branch is found and the locus is not fixed, this point is
                // invalid; otherwise it is valid only if the recomputed point is on the arc.
                if (index == -1 || isFixed) {
                    if (valid && arc.isNearArc(x, y)) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                } else
                    valid = false;
            }
        } else
            valid = false;
    }
}
