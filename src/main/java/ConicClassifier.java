/**Classifies a conic given by its six coefficients. */
public class ConicClassifier
	{
	/**
	 * type takes one of these eleven values; classify sets it on every call, and each other field
	 * is meaningful only for the types whose branch writes it.
	 */
	public static final int TYPE_NONE= 0;
    public static final int TYPE_CROSSING_LINES= 1;
    public static final int TYPE_PARALLEL_LINES= 2;
    public static final int TYPE_LINE= 3;
    public static final int TYPE_EMPTY= 4;
    public static final int TYPE_DOUBLE_LINE= 5;
    public static final int TYPE_IMAGINARY= 6;
    public static final int TYPE_POINT= 7;
    public static final int TYPE_ELLIPSE= 8;
    public static final int TYPE_HYPERBOLA= 9;
    public static final int TYPE_PARABOLA= 10;

    /**See class constants for possible values. This value indicates the type of the conic as
       detected by the classification algorithm. */
    public int type;

    /**Set only when type==TYPE_ELLIPSE or type==TYPE_HYPERBOLA.*/
    public boolean degenerate;

    /**Center coordinates computed during classification.*/
    public double centerX= 0.0, centerY= 0.0;

    /**Quadratic coefficients divided by the constant term, set when type==TYPE_ELLIPSE or
       type==TYPE_HYPERBOLA. The discriminant is xy*xy - xx*yy of the scaled coefficients.*/
    public double axisX,axisZ,axisY,discriminant;

    /**Coordinates of the two basis vectors of the conic.*/
    public double basisX1,basisY1;
    public double basisX2,basisY2;

    /**Set only when type==TYPE_PARABOLA.*/
    public double focus;

    /**Coefficients of the first line (TYPE_LINE, TYPE_DOUBLE_LINE, TYPE_PARALLEL_LINES, TYPE_CROSSING_LINES).*/
    public double []firstLine= new double[3];

    /**Coefficients of the second line (TYPE_PARALLEL_LINES, TYPE_CROSSING_LINES).*/
    public double []secondLine= new double[3];

	/**
	 * Clears the line arrays before the superclass finalizer runs.
	 */
	protected void finalize() throws Throwable {
		firstLine= null;
		secondLine= null;
		super.finalize();
	}

    /**Given the six coefficients of a general conic, determines its type.*/
    public void classify(Coefficients coeffs,double precision)
        {
        // The equation is read as xx*X^2 + 2*xy*X*Y + yy*Y^2 + 2*x*X + 2*y*Y + constant = 0, the
        // form the center and line formulas below solve. The nested sums of absolute values let
        // the first tests catch an all-zero equation and one with no quadratic part.
        double quadraticSum= Math.abs(coeffs.xx)+Math.abs(coeffs.yy)+Math.abs(coeffs.xy);
        double partialSum= quadraticSum + Math.abs(coeffs.constant);
        double totalSum= partialSum + Math.abs(coeffs.y) + Math.abs(coeffs.x);
        // Each branch writes only the fields it needs, so fields set by an earlier call keep their
        // values. For example, TYPE_NONE leaves centerX and firstLine unchanged.
        if(totalSum < precision)
            {
            /* All coefficients vanish. */
            type= TYPE_NONE;
            return;
            }
        else if(quadraticSum < precision)
            {
            /* No quadratic part. */
            if(Math.abs(coeffs.x) < precision && Math.abs(coeffs.y) < precision)
                {
                // Only the constant is left, for example 5 = 0, which no point satisfies.
                type= TYPE_EMPTY;
                return;
                }
            else
                {
                /* The line 2*x*X + 2*y*Y + constant = 0. */
                type= TYPE_LINE;
                firstLine[0]= 2*coeffs.x;
                firstLine[1]= 2*coeffs.y;
                firstLine[2]= coeffs.constant;
                return;
                }
            }
        /* Scale so that the quadratic part sums to 3 in absolute value and xx is not negative. */
        double e= 3/quadraticSum;
        // Multiplying the whole equation by a negative number leaves the curve unchanged but makes
        // coeffs2.xx non-negative. Example: X^2+Y^2-4=0 gives quadraticSum 2 and e=1.5, so
        // xx=yy=1.5 and constant=-6.
        if(coeffs.xx<0) e= -e;
        Coefficients coeffs2= new Coefficients();
        coeffs2.xx= coeffs.xx*e;
        coeffs2.yy= coeffs.yy*e;
        coeffs2.constant= coeffs.constant*e;
        coeffs2.xy= coeffs.xy*e;
        coeffs2.y= coeffs.y*e;
        coeffs2.x= coeffs.x*e;
        // Negative for the ellipse family, positive for the hyperbola family, near zero for the
        // parabola family; the circle example gives 0 - 1.5*1.5 = -2.25.
        discriminant= coeffs2.xy*coeffs2.xy - coeffs2.xx*coeffs2.yy;
        if(Math.abs(discriminant) < precision)
            {
            /* Degenerate quadratic part. */
            if(Math.abs(coeffs2.xx)>Math.abs(coeffs2.yy))
                {
                // With a rank-one quadratic part, xx*X + xy*Y vanishes along (xy,-xx), so basis 1
                // points where the quadratic part is zero and basis 2 is perpendicular to it.
                // Because the quadratic part is nonzero and the discriminant is near zero, xx and
                // yy cannot both be zero, so the larger one used as divisor here is nonzero.
                basisX1= coeffs2.xy;
                basisY1= -coeffs2.xx;
                basisX2= coeffs2.xx;
                basisY2= coeffs2.xy;
                double ABC= coeffs2.xx+coeffs2.yy;
                double e2= ABC*ABC;
                double A= coeffs2.xx*coeffs2.x + coeffs2.xy*coeffs2.y;
                double B= coeffs2.xx*coeffs2.x*coeffs2.x - coeffs2.yy*coeffs2.y*coeffs2.y;
                // C measures the linear part along the direction of basis 1; when it is near zero
                // nothing grows along that direction, and the sign of D picks no real points, one
                // double line or two parallel lines.
                double C= 2 * (coeffs2.xx*coeffs2.y-coeffs2.xy*coeffs2.x);
                if(Math.abs(C) < precision)
                    {
                    double D= A*A - coeffs2.xx*coeffs2.constant*e2;
                    if(D < -precision)
                        {
                        type= TYPE_IMAGINARY;
                        return;
                        }
                    double k= basisX1*basisX1 + basisY1*basisY1;
                    if(D < precision)
                        {
                        double h= A/coeffs2.xx/e2;
                        firstLine[0]= basisY1;
                        firstLine[1]= -basisX1;
                        firstLine[2]= -k*h;
                        type= TYPE_DOUBLE_LINE;
                        return;
                        }
                    else
                        {
                        // Example: X^2-1=0 scales to xx=3, constant=-3, so basis1=(0,-3), e2=9,
                        // A=0, D=81, k=9; the h values -1/3 and 1/3 give -3X+3=0 and -3X-3=0, that
                        // is X=1 and X=-1.
                        D= Math.sqrt(D);
                        double h= (A-D)/coeffs2.xx/e2;
                        firstLine[0]= basisY1;
                        firstLine[1]= -basisX1;
                        firstLine[2]= -k*h;
                        h= (A+D)/coeffs2.xx/e2;
                        secondLine[0]= basisY1;
                        secondLine[1]= -basisX1;
                        secondLine[2]= -k*h;
                        type= TYPE_PARALLEL_LINES;
                        return;
                        }
                    }
                // Reached only when |C| is at least precision, so the divisions by C here and in
                // focus are defined.
                centerX= ((coeffs2.xy*coeffs2.constant*e2 - 2*coeffs2.xx*coeffs2.y*A + coeffs2.xy*B) / e2) / C;
                centerY= ((-coeffs2.xx*coeffs2.constant*e2 + 2*coeffs2.x*coeffs2.yy*A + coeffs2.xx*B) / e2) / C;
                focus= coeffs2.xx*e2/C;
                type= TYPE_PARABOLA;
                }
            else
                {
                // Same steps as the branch above with xx and yy exchanged, used when |yy| is at
                // least |xx|, so yy is the nonzero divisor.
                basisX1= -coeffs2.yy;
                basisY1= coeffs2.xy;
                basisX2= -coeffs2.xy;
                basisY2= -coeffs2.yy;
                double ABC= coeffs2.xx+coeffs2.yy;
                double e2= ABC*ABC;
                double A= coeffs2.yy*coeffs2.y + coeffs2.xy*coeffs2.x;
                double B= coeffs2.yy*coeffs2.y*coeffs2.y - coeffs2.xx*coeffs2.x*coeffs2.x;
                double C= 2 * (coeffs2.yy*coeffs2.x-coeffs2.xy*coeffs2.y);
                if(Math.abs(C) < precision)
                    {
                    double D= A*A - coeffs2.yy*coeffs2.constant*e2;
                    if(D < -precision)
                        {
                        type= TYPE_IMAGINARY;
                        return;
                        }
                    double k= basisX1*basisX1 + basisY1*basisY1;
                    if(D < precision)
                        {
                        double h= A/coeffs2.yy/e2;
                        firstLine[0]= basisY1;
                        firstLine[1]= -basisX1;
                        firstLine[2]= k*h;
                        type= TYPE_DOUBLE_LINE;
                        return;
                        }
                    else
                        {
                        D= Math.sqrt(D);
                        double h= (A-D)/coeffs2.yy/e2;
                        firstLine[0]= basisY1;
                        firstLine[1]= -basisX1;
                        firstLine[2]= k*h;
                        h= (A+D)/coeffs2.yy/e2;
                        secondLine[0]= basisY1;
                        secondLine[1]= -basisX1;
                        secondLine[2]= k*h;
                        type= TYPE_PARALLEL_LINES;
                        return;
                        }
                    }
                centerX= ((-coeffs2.yy*coeffs2.constant*e2 + 2*coeffs2.y*coeffs2.xx*A + coeffs2.yy*B) / e2) / C;
                centerY= ((coeffs2.xy*coeffs2.constant*e2 - 2*coeffs2.yy*coeffs2.x*A + coeffs2.xy*B) / e2) / C;
                focus= coeffs2.yy*e2/C;
                type= TYPE_PARABOLA;
                }
            return;
            }
        /* Center of the conic, and the constant term relative to it. */
        centerX= (coeffs2.yy*coeffs2.x - coeffs2.xy*coeffs2.y) / discriminant;
        // Solves xx*X + xy*Y + x = 0 and xy*X + yy*Y + y = 0 by Cramer's rule, the point where the
        // gradient vanishes; it exists because the discriminant is not near zero.
        centerY= (coeffs2.xx*coeffs2.y - coeffs2.xy*coeffs2.x) / discriminant;
        // At the center the linear terms cancel half the quadratic value, so the equation's value
        // there is constant minus the quadratic part; the circle example keeps -6 since its center
        // is (0,0).
        coeffs2.constant-= (coeffs2.xx*centerX*centerX + 2*coeffs2.xy*centerX*centerY
                + coeffs2.yy*centerY*centerY);
        if(discriminant < 0)
            {
            if(coeffs2.xx+coeffs2.yy < 0)
                {
                /* Flip the signs of the quadratic and constant terms. */
                coeffs2.xx= -coeffs2.xx;
                coeffs2.yy= -coeffs2.yy;
                coeffs2.xy= -coeffs2.xy;
                coeffs2.constant= -coeffs2.constant;
                }
            // With a negative discriminant and, after the flip, a positive trace, the quadratic
            // part is positive for every offset from the center, so the shifted constant decides:
            // zero gives only the center, positive gives no real point, negative gives an ellipse.
            if(Math.abs(coeffs2.constant) < precision)
                {
                type= TYPE_POINT;
                return;
                }
            else if(coeffs2.constant > 0)
                {
                type= TYPE_IMAGINARY;
                return;
                }
            type= TYPE_ELLIPSE;
            // Dividing by the negative constant turns the curve into axisX*X^2 + 2*axisZ*X*Y +
            // axisY*Y^2 + 1 = 0 around the center, with axisX and axisY negative, so the square
            // roots below are of positive numbers.
            axisX= coeffs2.xx/coeffs2.constant;
            axisY= coeffs2.yy/coeffs2.constant;
            axisZ= coeffs2.xy/coeffs2.constant;
            // The scaled discriminant is axisZ^2 - axisX*axisY and stays negative.
            discriminant= discriminant/coeffs2.constant/coeffs2.constant;
            basisX1= 0.0;
            // Basis 1 is the curve point (0, sqrt(-1/axisY)); basis 2 also satisfies the equation
            // and has slope -axisZ/axisY, making the two conjugate half-diameters. Circle example:
            // axisX=axisY=-0.25, axisZ=0, discriminant -0.0625 give (0,2) and (2,0), swapped below
            // to (2,0) and (0,2), and degenerate becomes true.
            basisY1= Math.sqrt(-1.0/axisY);
            basisX2= Math.sqrt(axisY/discriminant);
            basisY2= axisZ*Math.sqrt(1.0/discriminant/axisY);
            /* Keep the basis positively oriented. */
            if(((basisX1*basisY2)-(basisY1*basisX2))<0.0)
            	{
            	double tmpd= basisX1;
            	basisX1= basisX2;
            	basisX2= tmpd;
            	tmpd= basisY1;
            	basisY1= basisY2;
            	basisY2= tmpd;
            	}
            if((Math.abs(axisX-axisY)<precision)&&(Math.abs(axisZ)<precision)) degenerate= true;
            else degenerate= false;
            type= TYPE_ELLIPSE;
            return;
            }
        else
            {
            /* Pick the largest of four candidate pivots. */
            double maximum= Math.abs(coeffs2.xx);
            int which= 0;
            double c,lambda= 0.0;
            c= Math.abs(coeffs2.yy);
            if(c > maximum)
                {
                maximum= c;
                which= 1;
                }
            c= Math.abs(coeffs2.xx+coeffs2.yy+2*coeffs2.xy);
            if(c > maximum)
                {
                maximum= c;
                which= 2;
                }
            c= Math.abs(coeffs2.xx+coeffs2.yy-2*coeffs2.xy);
            if(c > maximum)
                {
                maximum= c;
                which= 3;
                }
            switch(which)
                {
                case 0:
                        {
                        basisX1= -coeffs2.xy+Math.sqrt(discriminant);
                        basisY1= coeffs2.xx;
                        basisX2= coeffs2.xy+Math.sqrt(discriminant);
                        basisY2= -coeffs2.xx;
                        lambda= coeffs2.xx;
                        break;
                        }
                case 1:
                        {
                        basisX1= coeffs2.yy;
                        basisY1= -coeffs2.xy+Math.sqrt(discriminant);
                        basisX2= -coeffs2.yy;
                        basisY2= coeffs2.xy+Math.sqrt(discriminant);
                        lambda= coeffs2.yy;
                        break;
                        }
                case 2:
                        {
                        basisX1= coeffs2.xy+coeffs2.yy+Math.sqrt(discriminant);
                        basisY1= -coeffs2.xx-coeffs2.xy+Math.sqrt(discriminant);
                        basisX2= -coeffs2.xy-coeffs2.yy+Math.sqrt(discriminant);
                        basisY2= coeffs2.xx+coeffs2.xy+Math.sqrt(discriminant);
                        lambda= coeffs2.xx+coeffs2.yy+2*coeffs2.xy;
                        break;
                        }
                case 3:
                        {
                        basisX1= coeffs2.xy-coeffs2.yy-Math.sqrt(discriminant);
                        basisY1= -coeffs2.xx+coeffs2.xy+Math.sqrt(discriminant);
                        basisX2= -coeffs2.xy+coeffs2.yy-Math.sqrt(discriminant);
                        basisY2= coeffs2.xx-coeffs2.xy+Math.sqrt(discriminant);
                        lambda= coeffs2.xx+coeffs2.yy-2*coeffs2.xy;
                        break;
                        }
				/* No default needed. */
                }
            if(Math.abs(coeffs2.constant) < precision)
                {
                /* Two lines through the center. */
                type= TYPE_CROSSING_LINES;
                // Each line runs through the center along one asymptote direction: its normal
                // (basisY,-basisX) is perpendicular to that direction and the third coefficient
                // makes the center satisfy it.
                firstLine[0]= basisY1;
                firstLine[1]= -basisX1;
                firstLine[2]= -firstLine[0]*centerX-firstLine[1]*centerY;
                secondLine[0]= basisY2;
                secondLine[1]= -basisX2;
                secondLine[2]= -secondLine[0]*centerX-secondLine[1]*centerY;
                return;
                }
            type= TYPE_HYPERBOLA;
            axisX= coeffs2.xx/coeffs2.constant;
            axisY= coeffs2.yy/coeffs2.constant;
            axisZ= coeffs2.xy/coeffs2.constant;
            discriminant= Math.abs(discriminant)/coeffs2.constant/coeffs2.constant;
            double dist1= Math.sqrt(basisX1*basisX1+basisY1*basisY1);
            double dist2= Math.sqrt(basisX2*basisX2+basisY2*basisY2);
            // The two factors give both vectors the same length sqrt(|scale|*dist1*dist2), and
            // because scale2 is negated when scale is positive, scale1*scale2 always equals
            // -scale.
            double scale= 0.25/discriminant/lambda/coeffs2.constant;
            double scale1= Math.sqrt(Math.abs(scale)*dist2/dist1);
            basisX1= basisX1*scale1;
            basisY1= basisY1*scale1;
            double scale2= Math.sqrt(Math.abs(scale)*dist1/dist2);
            if(scale>0)
                scale2= -scale2;
            basisX2= basisX2*scale2;
            basisY2= basisY2*scale2;
            // Rectify vector signs.
            if((basisX1+basisX2)<0.0)
                {
                // Negating both vectors keeps each on its asymptote and makes basisX1+basisX2
                // non-negative before the orientation check below.
                basisX1= -basisX1;
                basisY1= -basisY1;
                basisX2= -basisX2;
                basisY2= -basisY2;
                }
            if(((basisX1*basisY2)-(basisY1*basisX2))<0.0)
                {
                double tmpd= basisX1;
                basisX1= basisX2;
                basisX2= tmpd;
                tmpd= basisY1;
                basisY1= basisY2;
                basisY2= tmpd;
                }
            if(Math.abs(basisX1*basisY1+basisX2*basisY2)<precision) degenerate= true;
            else degenerate= false;
            }
        }
    }
