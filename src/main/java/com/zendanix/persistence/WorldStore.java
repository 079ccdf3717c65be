/*
 * Saves block lists as XML world files with unique names in one directory. It lists them newest
 * first and copies in files from another directory only after they pass this class's own
 * validation. save() writes to a ".pending" name and then moves it, so only finished files carry
 * the ".rvworld" suffix that listSaved(), latest() and importFrom() filter on. The only shared
 * state is the directory, kept as a normalized absolute path so load() can compare it with a
 * file's parent.
 */
package com.zendanix.persistence;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.zendanix.building.BlockData;
import com.zendanix.building.BlockWorld;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** Mundo versionado y validado; ninguna copia XML se carga directamente. */
public final class WorldStore { private final Path directory;
 /**
  * Normalizing here matters: load() rejects any file whose normalized parent is not exactly this
  * path.
  */
 public WorldStore(Path directory){this.directory=directory.toAbsolutePath().normalize();} public Path directory(){return directory;}
 /**
  * Rejects oversized lists before touching the disk. The name joins a timestamp down to
  * nanoseconds with the first 8 characters of a random UUID. CREATE_NEW makes an existing pending
  * file an error instead of overwriting it. XML and runtime errors become IOException, and a
  * failed write leaves only the ".pending" file, which the listing filter skips. Files.move
  * without options fails if the target name already exists.
  */
 public Path save(List<BlockData> blocks)throws IOException{if(blocks.size()>BlockWorld.MAX_BLOCKS)throw new IOException("Demasiadas piezas"); Files.createDirectories(directory); String name="mundo-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSSSSSSSS"))+"-"+UUID.randomUUID().toString().substring(0,8)+".rvworld"; Path file=directory.resolve(name); Path pending=file.resolveSibling(file.getFileName()+".pending"); try(OutputStream output=Files.newOutputStream(pending,StandardOpenOption.CREATE_NEW)){XMLStreamWriter w=XMLOutputFactory.newFactory().createXMLStreamWriter(output,"UTF-8"); w.writeStartDocument("UTF-8","1.0"); w.writeStartElement("zendanix"); w.writeAttribute("version","1"); for(BlockData b:blocks){w.writeEmptyElement("block"); attribute(w,"id",b.id()); attribute(w,"x",b.position().x); attribute(w,"y",b.position().y); attribute(w,"z",b.position().z); attribute(w,"sx",b.size().x); attribute(w,"sy",b.size().y); attribute(w,"sz",b.size().z); attribute(w,"qx",b.rotation().getX()); attribute(w,"qy",b.rotation().getY()); attribute(w,"qz",b.rotation().getZ()); attribute(w,"qw",b.rotation().getW()); attribute(w,"color",b.color()); attribute(w,"anchored",b.anchored());} w.writeEndElement(); w.writeEndDocument(); w.close();}catch(XMLStreamException|RuntimeException error){throw new IOException("No se pudo guardar el mundo",error);} Files.move(pending,file); return file;}
 /**
  * Writes toString(), so floats come out in Float.toString form that Float.parseFloat reads back,
  * and booleans as "true"/"false", which load() requires.
  */
 private static void attribute(XMLStreamWriter writer,String name,Object value)throws XMLStreamException{writer.writeAttribute(name,value.toString());}
 /**
  * Returns 0 for the store's own directory or a non-directory. Each file is validated through a
  * store rooted at the source, because load() accepts only files directly inside its own
  * directory. Existing names are skipped, rejected files are logged, and the count covers only
  * copied files. COPY_ATTRIBUTES keeps the modification time that listSaved() sorts by.
  */
 public int importFrom(Path sourceDirectory)throws IOException{Path source=sourceDirectory.toAbsolutePath().normalize(); if(source.equals(directory)||!Files.isDirectory(source))return 0; WorldStore external=new WorldStore(source); Files.createDirectories(directory); int imported=0; try(Stream<Path> stream=Files.list(source)){for(Path file:stream.filter(p->p.getFileName().toString().endsWith(".rvworld")).filter(p->Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)).toList()){Path target=directory.resolve(file.getFileName()); if(Files.exists(target))continue; try{external.load(file); Files.copy(file,target,StandardCopyOption.COPY_ATTRIBUTES); imported++;}catch(IOException rejected){System.err.println("Tumbriki: copia pendiente o no valida: "+file.getFileName());}}} return imported;}
 /**
  * Sorts by modification time, then name, and reverses both, so the newest file comes first and
  * equal times fall back to descending name.
  */
 public List<Path> listSaved()throws IOException{if(!Files.isDirectory(directory))return List.of(); try(Stream<Path> paths=Files.list(directory)){return paths.filter(p->p.getFileName().toString().endsWith(".rvworld")).filter(p->Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)).sorted(Comparator.comparing((Path p)->modified(p)).thenComparing(p->p.getFileName().toString()).reversed()).toList();}}
 /**
  * Returns null when nothing is saved.
  */
 public Path latest()throws IOException{List<Path> values=listSaved(); return values.isEmpty()?null:values.get(0);}
 /**
  * An unreadable time counts as the epoch, so that file sorts last.
  */
 private static FileTime modified(Path path){try{return Files.getLastModifiedTime(path);}catch(IOException error){return FileTime.fromMillis(0);}}
 /**
  * Accepts only a regular file, not a link, that sits directly in this directory and is at most
  * 256 KiB. DTDs and entities are refused. The layout must be one zendanix root with version 1
  * that holds only block elements. Any other element, deeper nesting, more than 200 blocks, a
  * repeated id, or an anchored value other than true or false fails. Number format errors surface
  * as IOException. An empty root yields an empty list.
  */
 public List<BlockData> load(Path file)throws IOException{Path normalized=file.toAbsolutePath().normalize(); if(!directory.equals(normalized.getParent())||!Files.isRegularFile(normalized,LinkOption.NOFOLLOW_LINKS)||Files.size(normalized)>256*1024)throw new IOException("Archivo de mundo fuera de rango"); XMLInputFactory factory=XMLInputFactory.newFactory(); factory.setProperty(XMLInputFactory.SUPPORT_DTD,false); factory.setProperty("javax.xml.stream.isSupportingExternalEntities",false); List<BlockData> result=new ArrayList<>(); HashSet<Long> ids=new HashSet<>(); try(InputStream input=Files.newInputStream(normalized)){XMLStreamReader reader=factory.createXMLStreamReader(input,"UTF-8"); boolean root=false; int depth=0; while(reader.hasNext()){int event=reader.next(); if(event==XMLStreamConstants.DTD||event==XMLStreamConstants.ENTITY_REFERENCE)throw new XMLStreamException("El mundo no admite entidades"); if(event==XMLStreamConstants.START_ELEMENT){depth++; if(depth==1&&!root&&reader.getLocalName().equals("zendanix")&&"1".equals(value(reader,"version")))root=true; else if(depth==2&&root&&reader.getLocalName().equals("block")){if(result.size()>=BlockWorld.MAX_BLOCKS)throw new XMLStreamException("Demasiadas piezas"); long id=Long.parseLong(value(reader,"id")); if(!ids.add(id))throw new XMLStreamException("Pieza duplicada"); String anchored=value(reader,"anchored"); if(!anchored.equals("true")&&!anchored.equals("false"))throw new XMLStreamException("Anclaje no valido"); result.add(new BlockData(id,new Vector3f(number(reader,"x"),number(reader,"y"),number(reader,"z")),new Vector3f(number(reader,"sx"),number(reader,"sy"),number(reader,"sz")),new Quaternion(number(reader,"qx"),number(reader,"qy"),number(reader,"qz"),number(reader,"qw")),Integer.parseInt(value(reader,"color")),Boolean.parseBoolean(anchored)));} else throw new XMLStreamException("Estructura de mundo desconocida");} else if(event==XMLStreamConstants.END_ELEMENT)depth--;} reader.close(); if(!root||depth!=0)throw new XMLStreamException("Mundo incompleto");}catch(XMLStreamException|IllegalArgumentException error){throw new IOException("Mundo no valido: "+error.getMessage(),error);} return List.copyOf(result);}
 /**
  * A missing attribute throws XMLStreamException, which load() wraps in IOException.
  */
 private static String value(XMLStreamReader reader,String name)throws XMLStreamException{String value=reader.getAttributeValue(null,name); if(value==null)throw new XMLStreamException("Falta "+name); return value;}
 /**
  * A malformed number throws NumberFormatException, an IllegalArgumentException that load() also
  * catches.
  */
 private static float number(XMLStreamReader reader,String name)throws XMLStreamException{return Float.parseFloat(value(reader,name));}}
