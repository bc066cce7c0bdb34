// Champs de la classe :
// - conic : la conique sur laquelle le point est contraint
// - segment : l'élément (centre et rayon) dont l'intersection avec la conique donne le point
// - index : indice de la solution retenue parmi les intersections
// - solutionCount : valeur calculée par Builder à la construction



class ConstrainedPoint extends FixedElement {

	AnimatedElement conic = null;
	PointOnSegment segment;
	long index;
	int solutionCount;
	
	public ConstrainedPoint() {
		super(0, 0);
		free = false;
	}
	
	public ConstrainedPoint(AnimatedElement conic, PointOnSegment segment, long index) {
		this();
		this.conic = conic;
		this.segment = segment;
		// Keeps the low 7 bits, so index is always 0..127; 65537 gives 1 and -1 gives 127.
		this.index = 0x7f & (index % 65536);
		solve(segment);
		solutionCount = new Builder(this, conic, segment, this.index).countSolutions();
	}
  
	// calcules les coordonnées du point contraint à partir de celles du PointOnSegment si tous les éléments sont définis
	public void solve(FigureElement element) {
		// Any exit that finds no matching root leaves the point undefined.
		valid = false;
		
		if (segment.valid && conic.valid){
			double xc = segment.center.x;
			double yc = segment.center.y;
			
			double r = segment.radius;
			double a = conic.coefficients.xx;
			double b = conic.coefficients.yy;
			double c = conic.coefficients.constant;
			double d = conic.coefficients.xy;
			double e = conic.coefficients.y;
			double f = conic.coefficients.x;
			
			// A is the conic evaluated at the circle centre, with the cross and linear terms
			// doubled.
			double A = a * xc * xc + b * yc * yc + c + 2 * (d * xc * yc + e * yc + f * xc);
			// The circle is parametrised by tt (see the point built below) and the equation is
			// multiplied by (1+tt²)². EE is the conic at (xc+r, yc), where tt=0; AA is the conic
			// at (xc−r, yc), which no finite tt reaches.
			double AA = r * (a * r - 2 * a * xc - 2 * d * yc - 2 * f) + A;
			double BB = 4 * r * (-d * r + d * xc + b * yc + e);
			double CC = 2 * (2 * b * r * r - a * r * r + A);
			double DD = 4 * r * (d * r + d * xc + b * yc + e);
			double EE = r * (a * r + 2 * a * xc + 2 * d * yc + 2 * f) + A;
			
			int nbIntersection;        
			int firstIndex = -1;
			int secondIndex = -1;
			QuarticEquation pol = new QuarticEquation(AA, BB, CC, DD, EE);
			nbIntersection = pol.solve();
			pol.sortRoots();
			// With two roots, the side of the conic centre on which the circle centre lies, along
			// its larger offset, picks which two of the indices 0..3 exist.
			if (nbIntersection == 2){
				double x1 = segment.center.x - conic.center.x;
				double y1 = segment.center.y - conic.center.y;
				if (Math.abs(x1) >= Math.abs(y1)){
					if (x1 < 0){
						firstIndex = 1; secondIndex = 2;
					} else {
						firstIndex = 0; secondIndex = 3;
					}
				} else {
					if (y1 < 0){
						firstIndex = 0; secondIndex = 1;
					} else {
						firstIndex = 2; secondIndex = 3;
					}
				}
			}
			
			double tt = 0;
			// With four sorted roots, index selects one directly; index 4..127 stays undefined.
			// Root counts other than 2 and 4 never define the point.
			if (nbIntersection == 4 && index < nbIntersection) {
				valid = true;
				tt = pol.roots[(int) index];
			} else if (nbIntersection == 2){
				if (index == firstIndex || index == secondIndex){
					if (index == firstIndex)
						tt = pol.roots[0];
					else 
						tt = pol.roots[1];
					valid = true;
				}
			}
			
			if (valid) {
				// The chosen parameter is mapped back to a point on the circle.
				PointD tmp = new PointD(xc + r * (1 - tt * tt) / (1 + tt * tt), yc + r * (2 * tt) / (1 + tt * tt));
				x = tmp.x;
				y = tmp.y;
                // Détecte le cas de deux points égaux
                for (int i2 = 0 ; i2 < 4 ; i2++) {
                    // Each other index is compared; a match within 0.0001 on both axes makes this
                    // point undefined.
                    if (i2 == index) continue;
                    Builder builder = new Builder(this, conic, segment, i2);
                    int index2 = builder.findIndex();
                    if (index2 == -1) continue;
                    FixedElement other = builder.buildAt(index2);
                    if (other.valid 
                            && Math.abs(other.x - x) < 0.0001 
                            && Math.abs(other.y - y) < 0.0001) {
                        valid = false;
                        return;
                    }
                }
			}
		}
	}
	
	// mise à jour des coordonnées du point contraint.
	public void update() {
		if (segment.valid && conic.valid){
			solve(segment);
		} else {
      valid = false;
		}
	}
}
