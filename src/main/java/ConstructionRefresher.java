/**Refresher for a point constrained to an arc.*/
class ConstructionRefresher extends Refresher
	{
	/**The arc on which the object is built.*/
	ThreePointArc context;

	/**Set to true if the constraint is not built on construction.*/
	boolean deferred;

	/**Constructs a new ConstructionRefresher.*/
	public ConstructionRefresher(Baseline support,ThreePointArc context,long branch,boolean deferred)
	{
		this.support= support;
		this.context= context;
		this.locus= new PointOnSegment(context.center,context.radius);
		// Keeps bits 8 to 14 of branch, a value from 0 to 127. Example: 0x0305 gives 3.
		this.branchCode= (branch%65536)>>8;
		this.branchCode &= 0x7f;
		this.defaultBranch= (this.branchCode==0);
		this.deferred= deferred;
		if(this.support instanceof Edge)
		{
			this.defaultBranch= !this.defaultBranch;
			// Toggles the lowest bit: 2 becomes 3, and 3 becomes 2.
			if(this.branchCode%2==0) this.branchCode= this.branchCode+1;
			else this.branchCode= this.branchCode-1;
		}
		this.updatePosition(context);
		if(this.valid)
		{
			// A position that is not near the arc is treated as undefined.
			if(!context.isNearArc(this.x,this.y)) this.valid=false;
		}
		// When deferred is set, constraint stays unset.
		if(!this.deferred) this.constraint= new Builder(this,context,this.support,this.branchCode).build();
	}

	/**Constructs a new ConstructionRefresher whose support is the edge starting at vertex i of a polygon.*/
	public ConstructionRefresher(ThreePointArc context,long branch,Polygon polygon,int i,boolean deferred)
	{
		this.context= context;
		// The edge wraps from the last vertex to vertex 0, so i must be a valid vertex index.
		this.support= new Edge(polygon.vertices[i],polygon.vertices[(i+1)%polygon.vertices.length]);
		this.locus= new PointOnSegment(context.center,context.radius);
		this.branchCode= (branch%65536)>>8;
		this.branchCode &= 0x7f;
		this.defaultBranch= (this.branchCode==0);
		this.polygon= polygon;
		this.deferred= deferred;
		this.defaultBranch= !this.defaultBranch;
		// The vertex index goes into bits 8 and up. The toggle changes only bit 0. Example: code 2
		// with i=1 gives 258, then 259.
		this.branchCode= this.branchCode+(i<<8);
		if(this.branchCode%2==0) this.branchCode= this.branchCode+1;
		else this.branchCode= this.branchCode-1;
		this.updatePosition(context);
		if(this.valid)
		{
			if((!context.isNearArc(this.x,this.y))||((this.polygon!=null)&&!this.polygon.valid)) this.valid=false;
		}
		if(!this.deferred) this.constraint= new Builder(this,context,polygon,this.branchCode).build();
	}

	/**Constructs a new ConstructionRefresher using a fixed element.*/
	public ConstructionRefresher(Baseline support,ThreePointArc context,long branch,FixedElement fixedElement,boolean deferred)
	{
		this.support= support;
		this.context= context;
		this.locus= new PointOnSegment(context.center,context.radius);
		this.branchCode= (branch%65536)>>8;
		this.branchCode &= 0x7f;
		this.defaultBranch= (this.branchCode==0);
		this.fixedElement= fixedElement;
		this.deferred= deferred;
		if(this.support instanceof Edge)
		{
			this.defaultBranch= !this.defaultBranch;
			if(this.branchCode%2==0) this.branchCode= this.branchCode+1;
			else this.branchCode= this.branchCode-1;
		}
		this.updatePosition(context);
		if(this.valid)
		{
			if(!context.isNearArc(this.x,this.y)) this.valid=false;
		}
		if(!this.deferred) this.constraint= new Builder(this,context,this.support,this.branchCode).build();
	}

	/**Recomputes the position from the arc, or marks the point undefined when the arc or the support is undefined.*/
	public void update()
	{
		// With a polygon, its valid flag is used instead of the support's flag.
		if(this.context.valid && ((this.polygon==null && this.support.valid)||(this.polygon!=null && this.polygon.valid)))
		{
			// The locus is synced with the arc before the position is recomputed.
			this.locus.center= this.context.center;
			this.locus.radius= this.context.radius;
			this.updatePosition(this.context);
			if(this.valid)
			{
				if(!this.context.isNearArc(this.x,this.y)) this.valid=false;
			}
		}
		else this.valid=false;
	}

	}
