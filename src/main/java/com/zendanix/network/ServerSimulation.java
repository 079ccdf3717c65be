/*
 * Runs the authoritative game simulation: the constructor builds a Bullet physics space with
 * downward gravity of 20 and loads the initial blocks, avatars are added and removed by id, and
 * each avatar's latest input is stored with its arrival time. Each step() call advances one fixed
 * 1/60 s tick. It turns fresh input into walking, turning and jumping, returns avatars and blocks
 * that left the play area, then steps physics and syncs the scene graph. state() and world() read
 * snapshots between steps, and close() releases avatars, blocks, world and physics in that order.
 */
package com.zendanix.network;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.zendanix.building.BlockData;
import com.zendanix.building.BlockWorld;
import com.zendanix.player.AvatarStyle;
import com.zendanix.player.CharacterBody;
import com.zendanix.world.SandboxWorld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Motor autoritativo pronto para destruir todo su estado compartido al salir. */
public final class ServerSimulation implements AutoCloseable { public static final float DT=1f/60f;
 /**
  * Per-player state: jumpHeld remembers the previous tick's jump flag so a held key jumps only
  * once, and yaw is the smoothed facing angle in radians that state() reports.
  */
 private static final class Avatar{final Node node=new Node("Jugador"); final CharacterBody body=new CharacterBody(); final String name; AvatarStyle style=AvatarStyle.DEFAULT; Protocol.Input input=new Protocol.Input(0,0,0,false); long inputAt=System.nanoTime(); boolean jumpHeld,admin; float yaw; Avatar(String n){name=n;}}
 /**
  * The LinkedHashMap keeps join order, so state() lists players in the order they were added; tick
  * counts completed step() calls.
  */
 private final PhysicsSpace physics=new PhysicsSpace(PhysicsSpace.BroadphaseType.DBVT); private final Node root=new Node("Servidor"); private final SandboxWorld world; private final BlockWorld blocks; private final Map<Integer,Avatar> players=new LinkedHashMap<>(); private long tick;
 /**
  * The block node hangs under the world node so both are stepped by the same root updates. The
  * final geometric refresh makes the loaded blocks' transforms current before the first spawn
  * search.
  */
 ServerSimulation(List<BlockData> data){physics.setGravity(new Vector3f(0,-20,0)); DesktopAssetManager assets=new DesktopAssetManager(true); world=new SandboxWorld(assets,physics); root.attachChild(world.getNode()); blocks=new BlockWorld(assets,physics); world.getNode().attachChild(blocks.getNode()); blocks.replaceAll(data); root.updateGeometricState();}
 /**
  * The match ignores case, so "Host" and "HOST" count as the same name.
  */
 boolean nameInUse(String n){return players.values().stream().anyMatch(p->p.name.equalsIgnoreCase(n));}
 /**
  * The spawn point is chosen before the avatar is put in the map, so the new avatar never blocks
  * its own spot. The body gets the same gravity as the space and an upward jump impulse of 8.
  */
 void add(int id,String n){Avatar p=new Avatar(n); p.node.setLocalTranslation(spawn(id)); world.getNode().attachChild(p.node); p.node.addControl(p.body); physics.add(p.body); p.body.setGravity(new Vector3f(0,-20,0)); p.body.setJumpForce(new Vector3f(0,8,0)); players.put(id,p); root.updateGeometricState();}
 void appearance(int id,AvatarStyle style){Avatar p=players.get(id); if(p!=null)p.style=style;}
 void administrator(int id,boolean value){Avatar p=players.get(id); if(p!=null)p.admin=value;}
 /**
  * Scans 8 rows of 16 slots, rotating the starting slot by id. Slot s maps to x = 0, 4, -4, 8, -8
  * and so on up to 32; for id 5 slot 0 gives s=5, so x=12. Rows sit at z=12,15,…,33. A spot is
  * rejected if the avatar box overlaps a block on all three axes or another player stands within 3
  * units. If all 128 fail, it returns (0,32,0).
  */
 private Vector3f spawn(int id){Vector3f half=new Vector3f(.8f,1.7f,.8f); for(int row=0;row<8;row++)for(int slot=0;slot<16;slot++){int s=(slot+id)%16; float x=(s%2==0?-(s/2):(s+1)/2)*4f; Vector3f feet=new Vector3f(x,1,12+row*3f), center=feet.add(0,1.7f,0); boolean free=true; for(BlockData b:blocks.snapshot()){Vector3f e=BlockWorld.halfExtents(b).add(half),d=b.position().subtract(center); if(Math.abs(d.x)<e.x&&Math.abs(d.y)<e.y&&Math.abs(d.z)<e.z){free=false;break;}} if(free&&players.values().stream().noneMatch(q->q.node.getLocalTranslation().distanceSquared(feet)<9f))return feet;} return new Vector3f(0,32,0);}
 /**
  * Unknown ids are ignored; only the newest input per player is kept.
  */
 void input(int id,Protocol.Input in){Avatar p=players.get(id); if(p==null)return; p.input=in; p.inputAt=System.nanoTime();}
 void remove(int id){Avatar p=players.remove(id); if(p!=null){physics.remove(p.body); p.node.removeControl(p.body); p.node.removeFromParent();}}
 /**
  * Input older than 0.5 s counts as standing still with no jump. The wish vector is clamped to
  * length 1, so diagonals are not faster than 7. Yaw closes 1-exp(-0.2)≈18% of the wrapped angle
  * gap per tick, so 0 toward π/2 turns about 0.28 rad. A jump needs a fresh press while on the
  * ground. The first update passes feed walk directions into physics, and the zero-time passes
  * after physics.update copy the stepped positions back into the nodes that state() reads.
  */
 void step(){long now=System.nanoTime(); for(var e:players.entrySet()){Avatar p=e.getValue(); Protocol.Input in=p.input; boolean fresh=now-p.inputAt<500_000_000L; Vector3f wish=fresh?new Vector3f(in.x(),0,in.z()):new Vector3f(); if(wish.lengthSquared()>1)wish.normalizeLocal(); if(wish.lengthSquared()>.0001f){float target=FastMath.atan2(wish.x,wish.z),delta=FastMath.atan2(FastMath.sin(target-p.yaw),FastMath.cos(target-p.yaw)); p.yaw+=delta*(1-(float)Math.exp(-12*DT)); p.body.setViewDirection(new Vector3f(FastMath.sin(p.yaw),0,FastMath.cos(p.yaw)));} p.body.setWalkDirection(wish.mult(7)); boolean jump=fresh&&in.jump(); if(jump&&!p.jumpHeld&&p.body.isOnGround())p.body.jump(); p.jumpHeld=jump; Vector3f pos=p.node.getLocalTranslation(); if(pos.y<-20||Math.abs(pos.x)>40||Math.abs(pos.z)>40)p.body.warp(spawn(e.getKey()));} for(BlockData b:blocks.snapshot()) if(b.position().y<-20||Math.abs(b.position().x)>42||Math.abs(b.position().z)>42){RigidBodyControl c=blocks.geometry(b.id()).getControl(RigidBodyControl.class); c.setPhysicsLocation(new Vector3f(0,15,0)); c.setLinearVelocity(Vector3f.ZERO); c.setAngularVelocity(Vector3f.ZERO);} physics.distributeEvents(); root.updateLogicalState(DT); root.updateGeometricState(); physics.update(DT); root.updateLogicalState(0); root.updateGeometricState(); tick++;}
 List<BlockData> world(){return blocks.snapshot();}
 /**
  * Only unanchored blocks are sent as poses; the local list shadows the field, hence this.players.
  */
 Protocol.State state(){var players=new ArrayList<Protocol.Player>(); this.players.forEach((id,p)->players.add(new Protocol.Player(id,p.name,p.node.getLocalTranslation(),p.yaw,p.style,p.admin))); var poses=blocks.snapshot().stream().filter(b->!b.anchored()).map(b->new Protocol.Pose(b.id(),b.position(),b.rotation())).toList(); return new Protocol.State(tick,players,poses);}
 /**
  * The keys are copied because remove() changes the map during the loop.
  */
 @Override public void close(){for(int id:List.copyOf(players.keySet()))remove(id); blocks.cleanup(); world.cleanup(); physics.destroy();}}
